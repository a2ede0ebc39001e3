/*
 * Parses the entire syntax tree first and then evaluates it once in a fresh scope. The second
 * overload uses the caller's plugin map itself as that scope's plugins.
 */
package com.af.func;

import java.io.InputStream;
import java.util.Map;

public class Runner {
    public static Object run(InputStream ast) throws Exception {
        IExpression exp = Expression.from(ast);
        return exp.invoke(new Delegate());
    }

    public static Object run(InputStream ast,Map<String,Object> plugins) throws Exception {
        IExpression exp = Expression.from(ast);
        return exp.invoke(new Delegate(plugins));
    }
}
