package reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reads the type arguments a class gives to the generic interfaces it implements.
 */
public final class TypeResolver {

    private TypeResolver() {
    }

    /**
     * The type argument at argumentIndex of the interface at interfaceIndex (in the class's
     * implements list); throws when that interface is not given type arguments.
     */
    public static Object genericArgument(Class<?> type, int interfaceIndex, int argumentIndex) {
        Type[] interfaces = type.getGenericInterfaces();
        if (interfaceIndex < 0 || interfaceIndex >= interfaces.length)
            throw new IllegalArgumentException(type.getName() + " has no interface at " + interfaceIndex);
        Type generic = interfaces[interfaceIndex];
        if (!(generic instanceof ParameterizedType))
            throw new IllegalArgumentException(generic.getTypeName() + " is given no type arguments");
        return ((ParameterizedType) generic).getActualTypeArguments()[argumentIndex];
    }
}
