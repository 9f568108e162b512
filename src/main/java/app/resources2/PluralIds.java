package app.resources2;

public abstract class PluralIds {
}
