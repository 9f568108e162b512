package resources;

public abstract class QcmStrings_ {
}
