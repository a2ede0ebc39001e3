/*
 * Builds trees straight from Expression's static factories, with no byte format, and invokes each
 * with a new Delegate to check how tuples are taken apart into names.
 */
package com.af.func;

import static com.af.func.Expression.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ExpressionTest {

    /**
     * A variable is read as a call of its name with no arguments.
     */
    private static IExpression read(String name) {
        return call(funcName(name), Collections.emptyList());
    }

    @Test
    public void nestedParameterListTakesTupleApart() {
        // sub((a, b)) = a - b; sub((10, 3))
        IExpression program = statement(Arrays.asList(
                func("sub", Arrays.asList(Arrays.asList("a", "b")), math("-", read("a"), read("b"))),
                call(funcName("sub"), Arrays.asList(tuple(Arrays.asList(constant(10), constant(3)))))));
        // The nested parameter list binds a = 10 and b = 3 from the tuple, so sub gives 10 - 3 =
        // 7.
        assertEquals(7, program.invoke(new Delegate()));
    }

    @Test
    public void deattachBindsEachPart() {
        // (p, q) = (4, 5); p * q
        IExpression program = statement(Arrays.asList(
                deattach(Arrays.asList("p", "q"), tuple(Arrays.asList(constant(4), constant(5)))),
                math("*", read("p"), read("q"))));
        assertEquals(20, program.invoke(new Delegate()));
    }
}
