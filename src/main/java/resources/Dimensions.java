package resources;

public abstract class Dimensions {
}
