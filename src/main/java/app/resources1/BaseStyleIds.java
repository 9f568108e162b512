package app.resources1;

public abstract class BaseStyleIds {
}
