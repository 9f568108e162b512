package res;

public abstract class Menus {
}
