/*
 * Declares an XMLBeans document type; Factory looks it up by name in TypeSystemHolder's type
 * system, and type, initialized after Factory, holds the resulting schema type.
 */
package ooxml;

import org.apache.poi.schemas.ooxml.system.ooxml.TypeSystemHolder;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.schema.DocumentFactory;

public interface TimestampValidationDataDoc extends XmlObject
{
    public static final DocumentFactory<TimestampValidationDataDoc> Factory = new DocumentFactory<>(TypeSystemHolder.typeSystem, "timestampvalidationdataeb4bdoctype");
    public static final SchemaType type = Factory.getType();
}
