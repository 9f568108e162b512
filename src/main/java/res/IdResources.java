package res;

public abstract class IdResources {
}
