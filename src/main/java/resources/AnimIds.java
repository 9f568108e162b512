package resources;

public abstract class AnimIds {
}
