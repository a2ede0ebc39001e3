/*
 * Turns a tag-prefixed binary syntax tree into a tree of IExpression lambdas and evaluates them
 * against a Delegate scope. `from` reads one type byte and then recursively reads that node's
 * children, and the get helpers read count-prefixed lists and length-prefixed strings. Each
 * factory closes over its children and evaluates them only when invoked, so definitions such as
 * func and mod write into the Delegate they run in, and later references look them up there. The
 * `call` method dispatches on the runtime type of the callee to user functions, module functions
 * or reflective Java methods.
 */
package com.af.func;

import com.af.util.ByteHelper;
import com.af.util.TwoTuple;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Expression {
    public static IExpression from(InputStream ast) throws Exception {
        // At end of stream read returns -1, which matches no case and so reaches the type error
        // below.
        int type = ast.read();
        switch (type) {
            case 1: // statement block
                return statement(getExps(ast));

            case 2: // call
                // Children are read strictly in sequence, so the callee's bytes come before the
                // argument list and each nested from consumes exactly its own subtree.
                return call(from(ast), getExps(ast));

            case 3: // integer
                return constant(ByteHelper.getInteger8(ast));

            case 4: // double
                return constant(BigDecimal.valueOf(ByteHelper.getDouble(ast)));

            case 5: // concat
                // Java evaluates arguments left to right, so the first subtree read becomes the
                // left operand.
                return concat(from(ast), from(ast));

            case 6: // string
                return constant(getString(ast));

            case 7: // math
                return math(getString(ast), from(ast), from(ast));

            case 8: // array
                return array(getExps(ast));

            case 9: // json
                // A JSON node is a count followed by that many pairs, each a name string and then
                // a value subtree.
                int len = ByteHelper.getInteger(ast);
                List<IExpression> attrs = new LinkedList<>();
                for (int i = 0; i < len; i++) {
                    attrs.add(attr(getString(ast), from(ast)));
                }
                return json(attrs);

            case 10: // property
                return property(from(ast), getString(ast));

            case 11: // function definition
                // getStrings yields only flat names, so parameters read from the stream never use
                // the nested-list destructuring form.
                return func(getString(ast), getStrings(ast), from(ast));

            case 12: // function reference
                return funcName(getString(ast));

            case 13: // external function
                throw new RuntimeException("不支持外部函数调用");

            case 14: // module
                return mod(getString(ast), from(ast));

            case 15: // compare
                return compare(getString(ast), from(ast), from(ast));

            case 16: // not
                return not(from(ast));

            case 17: // logic
                return logic(getString(ast), from(ast), from(ast));

            case 18: // condition
                return condition(getConditions(ast), from(ast));

            case 19: // module call
                return modCall(getString(ast), getString(ast));
        }
        throw new RuntimeException("无此类型");
    }

    public static List<IExpression> getExps(InputStream ast) throws Exception {
        // A zero count gives an empty list, and an empty statement block then evaluates to null.
        int len = ByteHelper.getInteger(ast);
        List<IExpression> statement = new LinkedList<>();
        for (int i = 0; i < len; i++) {
            statement.add(from(ast));
        }
        return statement;
    }

    public static List<Object> getStrings(InputStream ast) throws Exception {
        int len = ByteHelper.getInteger(ast);
        List<Object> strings = new LinkedList<>();
        for (int i = 0; i < len; i++) {
            strings.add(getString(ast));
        }
        return strings;
    }

    public static List<TwoTuple<IExpression, IExpression>> getConditions(InputStream ast) throws Exception {
        int len = ByteHelper.getInteger(ast);
        List<TwoTuple<IExpression, IExpression>> conditions = new LinkedList<>();
        for (int i = 0; i < len; i++) {
            conditions.add(new TwoTuple<>(from(ast), from(ast)));
        }
        return conditions;
    }

    public static String getString(InputStream ast) throws Exception {
        int len = ByteHelper.getInteger(ast);
        byte[] bytes = new byte[len];
        // readFully blocks until all len bytes arrive or throws EOFException. DataInputStream adds
        // no buffering, so the shared stream stays positioned right after the string.
        new DataInputStream(ast).readFully(bytes);
        // The bytes are decoded with the platform default charset.
        return new String(bytes);
    }


    public static IExpression math(String op, IExpression left, IExpression right) {
        return (del) -> {
            Object oLeft = left.invoke(del);
            Object oRight = right.invoke(del);
            // The int path is taken only when neither operand is a BigDecimal. Values go through
            // their text, so text outside the int range throws NumberFormatException, int results
            // wrap on overflow, and / or % by zero throws ArithmeticException. For example, 7 / 2
            // gives 3.
            if (!(oLeft instanceof BigDecimal) && !(oRight instanceof BigDecimal)) {
                int l = Integer.parseInt(oLeft.toString());
                int r = Integer.parseInt(oRight.toString());
                switch (op) {
                    case "+":
                        return l + r;

                    case "-":
                        return l - r;

                    case "*":
                        return l * r;

                    case "/":
                        return l / r;

                    case "%":
                        return l % r;
                }
                throw new RuntimeException("不识别的算数操作符");
            } else {
                // If either side is a BigDecimal, both are parsed from their text, so 1 + 2.5
                // gives BigDecimal 3.5.
                BigDecimal l = new BigDecimal(oLeft.toString());
                BigDecimal r = new BigDecimal(oRight.toString());
                switch (op) {
                    case "+":
                        return l.add(r);

                    case "-":
                        return l.subtract(r);

                    case "*":
                        return l.multiply(r);

                    case "/":
                        // DECIMAL128 limits the quotient to 34 digits, so a non-terminating result
                        // such as 1/3 is rounded instead of throwing.
                        return l.divide(r, MathContext.DECIMAL128);

                    case "%":
                        // Both operands are truncated to int first, so 7.5 % 2 is computed as 7 %
                        // 2 = 1.
                        return new BigDecimal(l.intValue() % r.intValue());
                }
                throw new RuntimeException("不识别的算数操作符");
            }
        };
    }

    public static IExpression compare(String op, IExpression left, IExpression right) {
        return (del) -> {
            Object l = left.invoke(del);
            Object r = right.invoke(del);
            // Converting both sides makes mixed values comparable. BigDecimal compareTo ignores
            // scale, so 2 == 2.0 is true.
            if (l instanceof BigDecimal || r instanceof BigDecimal) {
                l = new BigDecimal(l.toString());
                r = new BigDecimal(r.toString());
            }
            if (l instanceof Comparable && r instanceof Comparable) {
                // If the two Comparables are of unrelated classes, such as a String and an
                // Integer, compareTo throws ClassCastException.
                int result = ((Comparable) l).compareTo(r);
                switch (op) {
                    case ">":
                        return result > 0;

                    case ">=":
                        return result >= 0;

                    case "<":
                        return result < 0;

                    case "<=":
                        return result <= 0;

                    case "==":
                        return result == 0;

                    case "!=":
                        return result != 0;

                }
            } else {
                boolean result = l.equals(r);
                switch (op) {
                    case "==":
                        return result;

                    case "!=":
                        return !result;

                }
            }
            // An operator that no case matches, such as an ordering on non-Comparable values,
            // yields null rather than throwing.
            return null;
        };
    }

    public static IExpression logic(String op, IExpression left,
                                    IExpression right) {
        return (del) -> {
            boolean l = (Boolean) left.invoke(del);
            switch (op) {
                case "||":
                    // The right side runs only when the left side does not decide the result, so
                    // its side effects are skipped. Each side must evaluate to a Boolean or the
                    // cast throws.
                    return l || (Boolean) right.invoke(del);

                case "&&":
                    return l && (Boolean) right.invoke(del);

            }
            throw new RuntimeException("未知类型");
        };
    }

    public static IExpression not(IExpression exp) {
        return (del) -> {
            return !(Boolean) exp.invoke(del);
        };
    }

    public static IExpression json(List<IExpression> children) {
        return (del) -> {
            JSONObject result = new JSONObject();
            for (IExpression child : children) {
                // Children must produce Pair values; from only builds json nodes from attr
                // children.
                Pair pair = (Pair) child.invoke(del);
                // In org.json, putting a null value removes the key instead of storing it.
                result.put(pair.name, pair.value);
            }
            return result;
        };
    }

    private static class Pair {
        String name;
        Object value;

        public Pair(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    public static IExpression attr(String name, IExpression v) {
        return (del) -> {
            return new Pair(name, v.invoke(del));
        };
    }

    public static IExpression array(List<IExpression> children) {
        return (del) -> {
            JSONArray result = new JSONArray();
            for (IExpression child : children) {
                result.put(child.invoke(del));
            }
            return result;
        };
    }

    public static IExpression tuple(List<IExpression> children) {
        return (del) -> {
            // Results keep the child order, and that Object[] is the form that deattach and
            // putParam index into.
            Object[] result = new Object[children.size()];
            int i = 0;
            for (IExpression child : children) {
                result[i] = child.invoke(del);
                i++;
            }
            return result;
        };
    }

    public static IExpression deattach(List<String> params, IExpression exp) {
        return (del) -> {
            Object[] result = (Object[]) exp.invoke(del);
            int i = 0;
            for (String name : params) {
                // Each name is bound to the tuple element at the same index as a zero-parameter
                // constant function. A tuple shorter than params throws
                // ArrayIndexOutOfBoundsException.
                del.putFunc(name, new LinkedList<>(), constant(result[i]));
                i++;
            }
            return null;
        };
    }

    public static IExpression property(IExpression objExp, String name) {
        return (del) -> {
            Object obj = objExp.invoke(del);
            if(obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;
                // org.json get throws JSONException when the key is absent.
                return json.get(name);
            }
            // For any other value, the object and name are wrapped so that a following call
            // invokes that method by reflection. Without a call, the wrapper itself is the result.
            return new Delegate.JavaFunc(obj,name);
        };
    }

    public static IExpression constant(Object value) {
        return (del) -> {
            return value;
        };
    }

    public static IExpression func(String name, List<Object> params, IExpression exp) {
        return (del) -> {
            // Defining happens when the node is evaluated, not when it is parsed, so the function
            // exists only in this scope and those cloned from it afterwards.
            del.putFunc(name, params, exp);
            return null;
        };
    }

    public static IExpression mod(String name, IExpression exp) {
        return (del) -> {
            // Only the unevaluated body is stored; modCall runs it later.
            del.mods.put(name, exp);
            return null;
        };
    }

    public static IExpression modCall(String modName, String funcName) {
        return (del) -> {
            return new Delegate.ModFunc(modName,funcName);
        };
    }

    public static IExpression funcName(String name) {
        return (del) -> {
            // Plugins are checked first, so a plugin shadows a user function or variable of the
            // same name.
            if(del.plugins.containsKey(name)){
                return del.plugins.get(name);
            }
            if (del.funcs.containsKey(name)) {
                return del.getFunc(name);
            } else {
                throw new RuntimeException("函数不存在：" + name);
            }
        };
    }

    public static IExpression condition(
            List<TwoTuple<IExpression, IExpression>> conds, IExpression elseExp) {
        return (del) -> {
            // Branches are tested in order, and later conditions are never evaluated once one is
            // true.
            for (TwoTuple<IExpression, IExpression> item : conds) {
                if ((Boolean) item.first.invoke(del)) {
                    return item.second.invoke(del);
                }
            }
            return elseExp.invoke(del);
        };
    }

    public static IExpression concat(IExpression left, IExpression right) {
        return (del) -> {
            // Both sides are joined as text, so joining the values 1 and 2 gives "12".
            return left.invoke(del).toString() + right.invoke(del).toString();
        };
    }

    public static IExpression call(IExpression body, List<IExpression> params) {
        return (del) -> {
            Object obj = body.invoke(del);
            if(obj instanceof Delegate.Func) {
                return loopCall((Delegate.Func) obj, params, del);
            }
            if(obj instanceof Delegate.ModFunc) {
                Delegate.ModFunc func = (Delegate.ModFunc) obj;
                return modCall(func.modName,func.funcName,params,del);
            }
            if(obj instanceof Delegate.JavaFunc) {
                Delegate.JavaFunc func = (Delegate.JavaFunc) obj;
                try {
                    return javaCall(func.obj,func.funcName,params,del);
                }catch (Exception e){
                    throw new RuntimeException(e);
                }
            }
            // Any other callee value is returned unchanged and its arguments are never evaluated.
            return obj;
        };
    }

    public static Object javaCall(Object obj,String funcName,List<IExpression> params,Delegate del) throws Exception {
        // Arguments are evaluated in the caller's scope before the method lookup, and each one's
        // runtime class drives the match.
        List<Object> realParams = params.stream().map(exp -> exp.invoke(del)).collect(Collectors.toList());
        Class[] paramTypes = realParams.stream().map(p -> p.getClass()).toArray(Class[]::new);
        // an exact match first, else a method whose parameters take the values (boxed or a supertype)
        Method method = Arrays.stream(obj.getClass().getMethods())
                .filter(m -> m.getName().equals(funcName) && m.getParameterCount() == paramTypes.length
                        && IntStream.range(0, paramTypes.length).allMatch(i -> MethodType.methodType(
                        m.getParameterTypes()[i]).wrap().returnType().isAssignableFrom(paramTypes[i])))
                .sorted(Comparator.comparing(m -> !Arrays.equals(m.getParameterTypes(), paramTypes)))
                .findFirst().orElseThrow(() -> new NoSuchMethodException(funcName));
        // Exceptions thrown by the target method arrive wrapped in InvocationTargetException, and
        // call wraps them again in RuntimeException.
        return method.invoke(obj, realParams.toArray());
    }

    public static Object modCall(String modName, String funcName, List<IExpression> params, Delegate del) {
        if (del.mods.containsKey(modName)) {
            IExpression exp = del.mods.get(modName);
            // The module body is run again into a fresh empty scope on every call, so module
            // functions see only the module's own definitions, without the caller's functions or
            // plugins.
            Delegate newDel = new Delegate();
            exp.invoke(newDel);
            if (newDel.funcs.containsKey(funcName)) {
                // Arguments are evaluated in the caller's scope and frozen as constants before
                // control moves into the module scope.
                List<IExpression> values = params.stream().map(p -> constant(p.invoke(del))).collect(Collectors.toList());
                return loopCall(newDel.getFunc(funcName), values, newDel);
            } else {
                throw new RuntimeException("函数不存在：" + modName + ":" + funcName);
            }
        } else {
            throw new RuntimeException("模块不存在：" + modName + ":" + funcName);
        }
    }

    public static Object loopCall(Delegate.Func func, List<IExpression> params, Delegate del) {
        Object obj = oneCall(func, params, del);
        // When a call returns a function, that function is called with the same argument
        // expressions, which are evaluated again in the same caller scope. This repeats until a
        // non-function value comes back, and each round adds recursion depth.
        if (obj instanceof Delegate.Func) {
            return loopCall((Delegate.Func) obj, params, del);
        }
        return obj;
    }

    public static Object oneCall(Delegate.Func func, List<IExpression> params, Delegate del) {
        // Parameter bindings go into the clone only, so they vanish when the call returns.
        Delegate newDel = del.clone();
        // The loop runs once per declared parameter: fewer arguments throw
        // IndexOutOfBoundsException, and extra arguments are ignored and never evaluated.
        int len = func.params.size();
        for (int i = 0; i < len; i++) {
            // Arguments are evaluated in the caller's scope and wrapped as constants, so the body
            // reads a fixed value rather than evaluating the argument again.
            putParam(func.params.get(i), constant(params.get(i).invoke(del)), newDel);
        }
        return funcCall(func, newDel);
    }

    public static Object funcCall(Delegate.Func func, Delegate del) {
        return func.body.invoke(del);
    }

    private static void putParam(Object param, IExpression exp, Delegate del) {
        // A String parameter becomes a zero-parameter function. Otherwise the parameter is a List
        // and the value must be an Object[] bound element by element, so [a,[b,c]] with arguments
        // 1 and {2,3} binds a=1, b=2 and c=3.
        if (param instanceof String) {
            del.putFunc((String) param, new LinkedList<>(), exp);
        } else {
            Object[] values = (Object[]) exp.invoke(del);
            int i = 0;
            for (Object p : (List<Object>) param) {
                putParam(p, constant(values[i]), del);
                i++;
            }
        }
    }

    public static IExpression statement(List<IExpression> states) {
        return (del) -> {
            // Children share one scope, so definitions made by earlier statements are visible to
            // later ones. The block yields the last child's value.
            Object result = null;
            for (IExpression child : states) {
                result = child.invoke(del);
            }
            return result;
        };
    }
}
