package kem;

/**
 * Marks the fixed parameter sets of a key encapsulation mechanism (one instance per named set,
 * such as sntrup761).
 */
public interface KemParameterSet {
}
