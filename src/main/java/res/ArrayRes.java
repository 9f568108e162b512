package res;

public abstract class ArrayRes {
}
