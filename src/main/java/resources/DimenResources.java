package resources;

public abstract class DimenResources {
}
