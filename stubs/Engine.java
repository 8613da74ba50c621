// A plain stand-in for the game's 3D engine and renderer, which are not part of this project,
// written so the game can run: a flat road course, a race computed from the player's keys, and a
// view drawn with plain filled shapes.
import javax.microedition.lcdui.Graphics;

public class Engine {
    // seconds per simulation step
    private static final float STEP = 0.05f;
    private static final float TWO_PI = 6.2831855f;
    // distance between the course points
    private static final float SPACING = 200.0f;
    private static final float HALF_ROAD = 200.0f;
    // the car is held within this distance of the centre line
    private static final float WALL = 600.0f;
    // heading change per step with Left or Right held, in turns
    private static final float TURN = 0.006f;
    private static final float GRAVITY = 1000.0f;
    private static final float CAMERA_BACK = 450.0f;
    private static final float CAMERA_UP = 200.0f;
    private static final float NEAR = 20.0f;
    private static final float FAR = 9000.0f;

    // The course as pairs of length and turn in thousandths of a turn (right positive), from
    // (8000, -600) heading +x. The first five pieces hold the path the intro car drives under
    // playIntro's keys, which passes its three cameras. 120000 units last about 60 s at top speed.
    private static final short[] COURSE = {
        4260, 0, 2140, 144, 2000, 0, 1200, 72, 7200, 0, 3460, -100, 2400, 0, 4840, 140,
        3200, 0, 5540, -160, 2000, 0, 3460, 100, 3600, 0, 4160, -120, 2600, 0, 6240, 180,
        2200, 0, 4840, -140, 3000, 0, 2780, 80, 2800, 0, 3460, -100, 2400, 0, 4160, 120,
        3400, 0, 5200, -150, 2000, 0, 5540, 160, 2600, 0, 3120, -90, 3000, 0, 3820, 110,
        7380, 0
    };

    // object kinds
    private static final int PAD = 0;
    private static final int RAM = 1;
    private static final int CRASH = 2;
    private static final int BIG = 3;
    private static final int RAMP = 4;
    private static final int[] KIND_COUNT = {6, 8, 10, 4, 6};
    // Chase3D's goal flag that puts each kind on the course (pads always)
    private static final int[] KIND_FLAG = {0, 2, 1, 8, 4};
    private static final int[] KIND_RADIUS = {130, 140, 110, 190, 150};
    // acceleration of cars 0 to 3 in units per second squared; car 3 is the intro car
    private static final int[] ACCELERATION = {400, 450, 520, 300};

    Car playerCar;

    private final Chase3D game;
    private final int width;
    private final int height;
    private final int focal;
    private int top;
    private int horizon;

    // course points along the centre line and the unit normal to the right at each
    private float[] roadX;
    private float[] roadY;
    private float[] normalX;
    private float[] normalY;
    private int points;

    private float[] objectX;
    private float[] objectY;
    // course point before each object
    private int[] objectPoint;
    private byte[] objectKind;
    private boolean[] objectHit;
    private int objects;
    private int[] carColours;

    private int car;
    private int ramLevel;
    private int jumpLevel;
    private int boostLevel;
    private int timeLimit;
    private int flags;
    private boolean left;
    private boolean right;
    private boolean intro;
    private boolean finished;
    private int elapsed;
    // course point starting the piece the car is on, the distance along the course and the
    // distance right of the centre line
    private int point;
    private float along;
    private float lateral;

    private float cameraX;
    private float cameraY;
    private float cameraZ;
    private float cameraDX;
    private float cameraDY;
    private float cameraHeading;

    // polygon being drawn, in camera space, and its clipped corners on screen
    private final float[] polySide = new float[4];
    private final float[] polyUp = new float[4];
    private final float[] polyDepth = new float[4];
    private final int[] screenX = new int[8];
    private final int[] screenY = new int[8];
    // objects in view, far to near; -1 is the player's car
    private final int[] drawOrder = new int[40];
    private final float[] drawDepth = new float[40];

    public Engine(Chase3D game, int width, int height) {
        this.game = game;
        this.width = width;
        this.height = height;
        focal = width;
        playerCar = new Car();
    }

    // allocates the course
    public boolean a() {
        if (!game.reportProgress(20)) {
            return false;
        }
        int length = 0;
        for (int i = 0; i < COURSE.length; i += 2) {
            length += COURSE[i];
        }
        points = (int)(length / SPACING) + 1;
        roadX = new float[points];
        roadY = new float[points];
        normalX = new float[points];
        normalY = new float[points];
        return game.reportProgress(35);
    }

    // allocates the objects and the car colours
    public boolean c() {
        if (!game.reportProgress(50)) {
            return false;
        }
        int most = 0;
        for (int i = 0; i < KIND_COUNT.length; ++i) {
            most += KIND_COUNT[i];
        }
        objectX = new float[most];
        objectY = new float[most];
        objectPoint = new int[most];
        objectKind = new byte[most];
        objectHit = new boolean[most];
        carColours = new int[] {0xd02020, 0x2060e0, 0xe0b020, 0xf0f0f0};
        return game.reportProgress(60);
    }

    public void a(int car, int upgrade1, int upgrade3, int upgrade0, int value, int top, int flags) {
        this.car = car;
        ramLevel = upgrade1;
        jumpLevel = upgrade3;
        boostLevel = upgrade0;
        timeLimit = value;
        this.top = top;
        this.flags = flags;
        intro = false;
    }

    // builds the course, places the objects and puts the car at the start
    public boolean b() {
        if (!game.reportProgress(70)) {
            return false;
        }
        float x = 8000.0f;
        float y = -600.0f;
        float heading = 0.25f;
        int walked = 0;
        int count = 1;
        roadX[0] = x;
        roadY[0] = y;
        for (int i = 0; i < COURSE.length; i += 2) {
            int steps = COURSE[i] / 20;
            float turn = COURSE[i + 1] / 1000.0f / steps;
            for (int j = 0; j < steps; ++j) {
                heading += turn;
                x += (float)Math.sin(heading * TWO_PI) * 20.0f;
                y += (float)Math.cos(heading * TWO_PI) * 20.0f;
                walked += 20;
                if (walked >= SPACING && count < points) {
                    walked = 0;
                    roadX[count] = x;
                    roadY[count] = y;
                    ++count;
                }
            }
        }
        float[] direction = new float[2];
        for (int i = 0; i < points; ++i) {
            int before = i > 0 ? i - 1 : 0;
            int after = i < points - 1 ? i + 1 : i;
            direction[0] = roadX[after] - roadX[before];
            direction[1] = roadY[after] - roadY[before];
            MathUtil.normalize2(direction);
            normalX[i] = direction[1];
            normalY[i] = -direction[0];
        }
        if (!game.reportProgress(85)) {
            return false;
        }

        objects = 0;
        for (int kind = PAD; kind <= RAMP; ++kind) {
            if (kind == PAD || (flags & 15) == 0 || (flags & KIND_FLAG[kind]) != 0) {
                for (int j = 0; j < KIND_COUNT[kind]; ++j) {
                    objectKind[objects++] = (byte)kind;
                }
            }
        }
        // shuffled, then spread along the road from 3000 units in, with some play
        for (int i = objects - 1; i > 0; --i) {
            int j = random(i + 1);
            byte kind = objectKind[i];
            objectKind[i] = objectKind[j];
            objectKind[j] = kind;
        }
        float gap = ((points - 1) * SPACING - 5000.0f) / objects;
        int sideRange = (int)HALF_ROAD - 60;
        for (int i = 0; i < objects; ++i) {
            float distance = (3000.0f + gap * i + random((int)gap >> 1)) / SPACING;
            int at = (int)distance;
            float part = distance - at;
            float side = random(2 * sideRange + 1) - sideRange;
            objectX[i] = roadX[at] + (roadX[at + 1] - roadX[at]) * part + normalX[at] * side;
            objectY[i] = roadY[at] + (roadY[at + 1] - roadY[at]) * part + normalY[at] * side;
            objectPoint[i] = at;
            objectHit[i] = false;
        }

        Car player = playerCar;
        player.x = roadX[0];
        player.y = roadY[0];
        player.speed = 0.0f;
        player.height = 0.0f;
        player.climb = 0.0f;
        direction[0] = roadX[1] - roadX[0];
        direction[1] = roadY[1] - roadY[0];
        MathUtil.normalize2(direction);
        player.heading = MathUtil.atan2Approx(direction[0], direction[1]);
        point = 0;
        along = 0.0f;
        lateral = 0.0f;
        elapsed = 0;
        finished = false;
        left = false;
        right = false;
        cameraHeading = player.heading;
        followCar();
        return game.reportProgress(100);
    }

    private static int random(int range) {
        return range <= 0 ? 0 : (MathUtil.nextRandom() >>> 8) % range;
    }

    // intro: the camera stays where a(x, y, z, dx, dy) puts it
    public void a_3() {
        intro = true;
    }

    public void a(float x, float y, float z, float dx, float dy) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
        cameraDX = dx;
        cameraDY = dy;
    }

    public void a(boolean left, boolean right) {
        this.left = left;
        this.right = right;
    }

    // one 50 ms step of the race
    public void b_2() {
        if (finished) {
            return;
        }
        Car player = playerCar;
        elapsed += 50;
        if (right) {
            player.heading += TURN;
        }
        if (left) {
            player.heading -= TURN;
        }
        player.heading -= (float)Math.floor(player.heading);
        if (player.height <= 0.0f) {
            // off the road the car falls back to under half its top speed
            boolean onRoad = Math.abs(lateral) <= HALF_ROAD;
            float limit = onRoad ? Car.topSpeed : Car.topSpeed * 0.45f;
            if (player.speed < limit) {
                player.speed = Math.min(limit, player.speed + ACCELERATION[car] * STEP);
            } else {
                player.speed -= (player.speed - limit) * (onRoad ? 0.04f : 0.15f);
            }
        }
        player.x += (float)Math.sin(player.heading * TWO_PI) * player.speed * STEP;
        player.y += (float)Math.cos(player.heading * TWO_PI) * player.speed * STEP;
        track();
        if (player.height > 0.0f) {
            player.climb -= GRAVITY * STEP;
            player.height += player.climb * STEP;
            if (player.height <= 0.0f) {
                player.height = 0.0f;
                player.climb = 0.0f;
                game.d(Math.abs(lateral) <= HALF_ROAD ? 5 : 0, 0);
            }
        } else if (car != 3) {
            collide();
        }
        if (!intro) {
            followCar();
        }
        if ((timeLimit > 0 && elapsed >= timeLimit * 1000) || along >= (points - 1) * SPACING - 1.0f) {
            finished = true;
            game.d(9, 0);
        }
    }

    // finds the course piece the car is on, near the last one, and keeps the car within the walls
    private void track() {
        Car player = playerCar;
        float best = Float.MAX_VALUE;
        int first = Math.max(0, point - 2);
        int last = Math.min(points - 2, point + 3);
        for (int i = first; i <= last; ++i) {
            float dx = roadX[i + 1] - roadX[i];
            float dy = roadY[i + 1] - roadY[i];
            float rx = player.x - roadX[i];
            float ry = player.y - roadY[i];
            float part = (rx * dx + ry * dy) / (SPACING * SPACING);
            if (i == 0 && part < 0.0f) {
                // a barrier behind the start
                player.x -= dx * part;
                player.y -= dy * part;
                rx -= dx * part;
                ry -= dy * part;
                part = 0.0f;
            }
            part = Math.max(0.0f, Math.min(1.0f, part));
            float ex = rx - dx * part;
            float ey = ry - dy * part;
            float distance = ex * ex + ey * ey;
            if (distance < best) {
                best = distance;
                point = i;
                along = (i + part) * SPACING;
                lateral = -MathUtil.cross(dx, dy, rx, ry) / SPACING;
            }
        }
        if (Math.abs(lateral) > WALL) {
            float excess = lateral > 0.0f ? lateral - WALL : lateral + WALL;
            player.x -= normalX[point] * excess;
            player.y -= normalY[point] * excess;
            lateral -= excess;
            player.speed *= 0.9f;
            // the car slides along the wall the way it was going
            float road = MathUtil.atan2Approx(-normalY[point], normalX[point]);
            float turn = player.heading - road;
            turn -= (float)Math.floor(turn + 0.5f);
            player.heading = turn > 0.25f || turn < -0.25f ? road + 0.5f : road;
        }
    }

    // hits each object near the car at most once; the event goes out before the speed changes
    private void collide() {
        Car player = playerCar;
        for (int i = 0; i < objects; ++i) {
            if (objectHit[i] || objectPoint[i] < point - 2 || objectPoint[i] > point + 2) {
                continue;
            }
            float dx = objectX[i] - player.x;
            float dy = objectY[i] - player.y;
            int radius = KIND_RADIUS[objectKind[i]];
            if (dx * dx + dy * dy > radius * radius) {
                continue;
            }
            objectHit[i] = true;
            switch (objectKind[i]) {
            case PAD:
                game.d(2, 0);
                float burst = Car.topSpeed * (1.2f + 0.04f * boostLevel);
                if (player.speed < burst) {
                    player.speed = burst;
                }
                break;
            case RAM:
                game.d(1, 0);
                player.speed *= 0.75f + 0.04f * ramLevel;
                break;
            case CRASH:
                game.d(6, 50);
                player.speed *= 0.9f;
                break;
            case BIG:
                game.d(8, 150);
                player.speed *= 0.3f;
                break;
            default:
                // air time grows with speed and the jump upgrade: 0.9 s to 1.8 s at top speed
                float air = (0.9f + 0.15f * jumpLevel) * player.speed / Car.topSpeed;
                player.climb = GRAVITY * air * 0.5f;
                player.height = 0.01f;
                game.d(4, 0);
                break;
            }
        }
    }

    // puts the race camera behind and above the car, turning after it with some lag
    private void followCar() {
        Car player = playerCar;
        float turn = player.heading - cameraHeading;
        turn -= (float)Math.floor(turn + 0.5f);
        cameraHeading += turn * 0.35f;
        cameraDX = (float)Math.sin(cameraHeading * TWO_PI);
        cameraDY = (float)Math.cos(cameraHeading * TWO_PI);
        cameraX = player.x - cameraDX * CAMERA_BACK;
        cameraY = player.y - cameraDY * CAMERA_BACK;
        cameraZ = CAMERA_UP + player.height * 0.6f;
    }

    // speed on the HUD's scale: 31666 at top speed
    public int a_4() {
        int speed = (int)(playerCar.speed * 31666.0f / Car.topSpeed);
        return speed > 46000 ? 46000 : speed;
    }

    // draws the view from the camera below top
    public void a(Graphics g) {
        int viewHeight = height - top;
        horizon = top + viewHeight / 3;
        g.setClip(0, top, width, viewHeight);
        g.setColor(0x88bbee);
        g.fillRect(0, top, width, horizon - top);
        g.setColor(0x4c9a3a);
        g.fillRect(0, horizon, width, height - horizon);

        int first = Math.max(0, point - (intro ? 40 : 3));
        int last = Math.min(points - 1, point + 45);
        for (int i = first; i < last; ++i) {
            vertex(0, roadX[i] - normalX[i] * HALF_ROAD, roadY[i] - normalY[i] * HALF_ROAD, 0.0f);
            vertex(1, roadX[i] + normalX[i] * HALF_ROAD, roadY[i] + normalY[i] * HALF_ROAD, 0.0f);
            vertex(2, roadX[i + 1] + normalX[i + 1] * HALF_ROAD, roadY[i + 1] + normalY[i + 1] * HALF_ROAD, 0.0f);
            vertex(3, roadX[i + 1] - normalX[i + 1] * HALF_ROAD, roadY[i + 1] - normalY[i + 1] * HALF_ROAD, 0.0f);
            fill(g, i == points - 2 ? 0xffffff : (i & 1) == 0 ? 0x808080 : 0x707070);
        }

        int count = 0;
        for (int i = -1; i < objects; ++i) {
            float x = playerCar.x;
            float y = playerCar.y;
            if (i >= 0) {
                int kind = objectKind[i];
                if ((objectHit[i] && (kind == RAM || kind == CRASH)) || objectPoint[i] < first || objectPoint[i] >= last) {
                    continue;
                }
                x = objectX[i];
                y = objectY[i];
            }
            float depth = (x - cameraX) * cameraDX + (y - cameraY) * cameraDY;
            if (depth < -200.0f || depth > FAR) {
                continue;
            }
            int j = count++;
            while (j > 0 && drawDepth[j - 1] < depth) {
                drawDepth[j] = drawDepth[j - 1];
                drawOrder[j] = drawOrder[j - 1];
                --j;
            }
            drawDepth[j] = depth;
            drawOrder[j] = i;
        }
        for (int i = 0; i < count; ++i) {
            drawObject(g, drawOrder[i]);
        }
        g.setClip(0, 0, width, height);
    }

    private void drawObject(Graphics g, int index) {
        if (index < 0) {
            Car player = playerCar;
            if (player.height > 0.0f) {
                billboard(g, player.x, player.y, 0.0f, 150.0f, 8.0f, 0x305020);
            }
            drawCar(g, player.x, player.y, player.height, (float)Math.sin(player.heading * TWO_PI),
                    (float)Math.cos(player.heading * TWO_PI), carColours[car]);
            return;
        }
        float x = objectX[index];
        float y = objectY[index];
        int at = objectPoint[index];
        // direction of the road at the object
        float dx = -normalY[at];
        float dy = normalX[at];
        switch (objectKind[index]) {
        case PAD:
            groundQuad(g, x, y, dx, dy, 80.0f, 90.0f, 1.0f, 1.0f, 0xffd020);
            break;
        case RAMP:
            // its back face, then the slope that hides it from behind
            vertex(0, x + dx * 100.0f + dy * 120.0f, y + dy * 100.0f - dx * 120.0f, 0.0f);
            vertex(1, x + dx * 100.0f - dy * 120.0f, y + dy * 100.0f + dx * 120.0f, 0.0f);
            vertex(2, x + dx * 100.0f - dy * 120.0f, y + dy * 100.0f + dx * 120.0f, 100.0f);
            vertex(3, x + dx * 100.0f + dy * 120.0f, y + dy * 100.0f - dx * 120.0f, 100.0f);
            fill(g, 0x805830);
            groundQuad(g, x, y, dx, dy, 100.0f, 120.0f, 0.0f, 100.0f, 0xc08850);
            break;
        case RAM:
            drawCar(g, x, y, 0.0f, dx, dy, 0x8030c0);
            break;
        case CRASH:
            billboard(g, x, y, 0.0f, 90.0f, 90.0f, 0xa06020);
            billboard(g, x, y, 35.0f, 90.0f, 20.0f, 0x603810);
            break;
        default:
            billboard(g, x, y, 0.0f, 320.0f, 260.0f, 0x505860);
            billboard(g, x, y, 200.0f, 320.0f, 60.0f, 0xd02020);
            break;
        }
    }

    // a box of 180 by 90 units: the more it is seen from the side, the wider it looks
    private void drawCar(Graphics g, float x, float y, float z, float dx, float dy, int colour) {
        float ahead = dx * cameraDX + dy * cameraDY;
        float across = dx * cameraDY - dy * cameraDX;
        float size = Math.abs(across) * 180.0f + Math.abs(ahead) * 90.0f;
        billboard(g, x, y, z, size, 22.0f, 0x202020);
        billboard(g, x, y, z + 15.0f, size, 40.0f, colour);
        billboard(g, x, y, z + 55.0f, size * 0.6f, 35.0f, (colour >> 1) & 0x7f7f7f);
    }

    // an upright rectangle facing the camera, its bottom at height z
    private void billboard(Graphics g, float x, float y, float z, float w, float h, int colour) {
        float rx = x - cameraX;
        float ry = y - cameraY;
        float depth = rx * cameraDX + ry * cameraDY;
        if (depth < NEAR) {
            return;
        }
        float scale = focal / depth;
        int centre = (width >> 1) + (int)((rx * cameraDY - ry * cameraDX) * scale);
        int bottom = horizon + (int)((cameraZ - z) * scale);
        int pixelWidth = (int)(w * scale) + 1;
        int pixelHeight = (int)(h * scale) + 1;
        g.setColor(colour);
        g.fillRect(centre - (pixelWidth >> 1), bottom - pixelHeight, pixelWidth, pixelHeight);
    }

    // a rectangle along the road direction, its near edge at nearZ and far edge at farZ
    private void groundQuad(Graphics g, float x, float y, float dx, float dy, float halfLength,
            float halfWidth, float nearZ, float farZ, int colour) {
        float sideX = dy * halfWidth;
        float sideY = -dx * halfWidth;
        float aheadX = dx * halfLength;
        float aheadY = dy * halfLength;
        vertex(0, x - aheadX - sideX, y - aheadY - sideY, nearZ);
        vertex(1, x - aheadX + sideX, y - aheadY + sideY, nearZ);
        vertex(2, x + aheadX + sideX, y + aheadY + sideY, farZ);
        vertex(3, x + aheadX - sideX, y + aheadY - sideY, farZ);
        fill(g, colour);
    }

    private void vertex(int slot, float x, float y, float z) {
        float rx = x - cameraX;
        float ry = y - cameraY;
        polyDepth[slot] = rx * cameraDX + ry * cameraDY;
        polySide[slot] = rx * cameraDY - ry * cameraDX;
        polyUp[slot] = z - cameraZ;
    }

    // fills the four corners set by vertex, cut at the near plane, as a fan of triangles
    private void fill(Graphics g, int colour) {
        int count = 0;
        boolean far = true;
        for (int i = 0; i < 4; ++i) {
            int j = (i + 1) & 3;
            float depth = polyDepth[i];
            if (depth < FAR) {
                far = false;
            }
            if (depth >= NEAR) {
                corner(count++, polySide[i] / depth, polyUp[i] / depth);
            }
            if ((depth >= NEAR) != (polyDepth[j] >= NEAR)) {
                float part = (NEAR - depth) / (polyDepth[j] - depth);
                corner(count++, (polySide[i] + (polySide[j] - polySide[i]) * part) / NEAR,
                        (polyUp[i] + (polyUp[j] - polyUp[i]) * part) / NEAR);
            }
        }
        if (count < 3 || far) {
            return;
        }
        g.setColor(colour);
        for (int i = 2; i < count; ++i) {
            g.fillTriangle(screenX[0], screenY[0], screenX[i - 1], screenY[i - 1], screenX[i], screenY[i]);
        }
    }

    private void corner(int slot, float side, float up) {
        screenX[slot] = (width >> 1) + (int)(side * focal);
        screenY[slot] = horizon - (int)(up * focal);
    }

    // the player's car alone, from the side, centred on the screen
    public void b(Graphics g) {
        int w = width >> 1;
        int h = w >> 2;
        int x = (width - w) >> 1;
        int y = (height + h) >> 1;
        int colour = carColours[car];
        g.setColor((colour >> 1) & 0x7f7f7f);
        g.fillTriangle(x + w / 8, y - h, x + w / 4, y - 2 * h, x + w / 4, y - h);
        g.fillRect(x + w / 4, y - 2 * h, w / 2, h);
        g.fillTriangle(x + 3 * w / 4, y - 2 * h, x + 7 * w / 8, y - h, x + 3 * w / 4, y - h);
        g.setColor(colour);
        g.fillRect(x, y - h, w, h);
        g.setColor(0x202020);
        g.fillArc(x + w / 8, y - h / 2, h, h, 0, 360);
        g.fillArc(x + 7 * w / 8 - h, y - h / 2, h, h, 0, 360);
    }
}
