/**
 * Has no fields or methods; the constructor takes no arguments and does nothing.
 */
class Splash$1
{

    Splash$1()
    {
    }
}
