/*
 * Empty abstract base class with no members or behaviour.
 */
package com.solrozo.qcm.monetizations.core;

abstract public class MonetizationBase
{
}
