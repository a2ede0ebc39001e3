/*
 * Holds the scope that an expression tree is evaluated in, as three maps keyed by name: plugin
 * objects, user functions, and module bodies. Expression stores both functions and variables in
 * the function map, with variables as zero-parameter functions whose body is a constant. A
 * function call runs in a clone, so the callee sees the caller's functions but its own bindings
 * stay in the copy.
 */
package com.af.func;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Delegate {

    public static class Func {
        /**
         * Each entry is either a String name or a nested List of such entries, which putParam
         * destructures positionally.
         */
        public List<Object> params;
        public IExpression body;

        public Func(List<Object> params, IExpression body) {
            this.params = params;
            this.body = body;
        }
    }

    public static class ModFunc {
        public String modName;
        public String funcName;
        public ModFunc(String modName,String funcName){
            this.modName = modName;
            this.funcName = funcName;
        }
    }

    public static class JavaFunc {
        public Object obj;
        public String funcName;
        public JavaFunc(Object obj,String funcName) {
            this.obj = obj;
            this.funcName = funcName;
        }
    }

    public Map<String, Object> plugins = new HashMap<>();
    public Map<String, Func> funcs = new HashMap<>();
    public Map<String, IExpression> mods = new HashMap<>();

    public Delegate() {
    }

    public Delegate(Map<String, Object> plugins){
        this.plugins = plugins;
    }

    public void putFunc(String name, List<Object> params, IExpression body) {
        // A put under an existing name replaces the earlier function in this scope only.
        funcs.put(name, new Func(params, body));
    }

    /**
     * Unlike a plain map lookup, an unknown name throws instead of returning null.
     */
    public Func getFunc(String name) {
        Func result = funcs.get(name);
        if (result == null) {
            throw new RuntimeException("函数不存在:" + name);
        }
        return result;
    }

    // Copies only the defined functions, not plugins or modules
    @Override
    public Delegate clone() {
        Delegate result = new Delegate();
        // The Func objects themselves are shared; only the map is new, so puts in the clone never
        // reach this scope.
        funcs.forEach((key, value) -> {
            result.funcs.put(key, value);
        });
        return result;
    }
}
