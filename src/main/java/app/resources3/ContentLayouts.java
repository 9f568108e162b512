package app.resources3;

public abstract class ContentLayouts {
}
