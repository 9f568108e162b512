package resources;

public abstract class LayoutResources {
}
