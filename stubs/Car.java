// A plain stand-in for a car of the game's 3D engine, which is not part of this project, written
// so the game can run. Engine moves it; Chase3D reads the speed.
public class Car {
    // top speed in units per second, the same for every car
    static float topSpeed = 2000.0f;

    // position on the ground plane
    float x;
    float y;
    // speed in units per second
    float speed;
    // direction in turns from +y toward +x, as MathUtil.atan2Approx counts them
    float heading;
    // height above the ground and its rate while in the air
    float height;
    float climb;
}
