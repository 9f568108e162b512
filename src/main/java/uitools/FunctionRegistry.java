package uitools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named functions that parts of the app offer to others without a compile-time link: a module
 * registers a function under a name, a caller runs it by name with its arguments. Functions answer
 * through the arguments (for instance by filling a value holder passed in), so a caller keeps its
 * own default when no function is registered under the name.
 */
public final class FunctionRegistry {

    /**
     * A function run by name; it reads and may fill the arguments it is given.
     */
    public interface Function {
        void call(Object[] args);
    }

    private static final FunctionRegistry INSTANCE = new FunctionRegistry();

    private final Map<String, Function> functions = new ConcurrentHashMap<>();

    private FunctionRegistry() {
    }

    public static FunctionRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the function under the name, replacing the one registered there before.
     */
    public void register(String name, Function function) {
        functions.put(name, function);
    }

    public void unregister(String name) {
        functions.remove(name);
    }

    /**
     * Runs the function registered under the name with the arguments.
     *
     * @return true when a function was registered under the name and ran
     */
    public boolean call(String name, Object[] args) {
        Function function = functions.get(name);
        if (function == null) {
            return false;
        }
        function.call(args);
        return true;
    }
}
