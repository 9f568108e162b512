package res;

public abstract class Ids {
}
