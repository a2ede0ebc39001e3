/*
 * Writes syntax trees with Ast, runs them through Runner and checks the values returned or the
 * error messages thrown. Trees are written in prefix order, each node's code before its operands,
 * so the chained Ast calls read left to right give the tree depth first.
 */
package com.af.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class RunnerTest {

    /**
     * Integer nodes are written as longs, yet the expected values are Integer, so results must
     * come back as Integer to be equal. (9 - 1) / 2 % 3 is 8 / 2 = 4, then 4 % 3 = 1. BigDecimal
     * equality counts scale, so 1.5 * 2 must give 3.0, not 3, and 0.1 + 0.2 must be exactly 0.3.
     * The last tree is read from a stream that returns at most one byte a read.
     */
    @Test
    public void arithmeticOnIntegersAndDecimals() throws Exception {
        // 1 + 2 * 3
        assertEquals(7, new Ast().node(1).count(1)
                .node(7).str("+").integer(1).node(7).str("*").integer(2).integer(3).run());
        // (9 - 1) / 2 % 3
        assertEquals(1, new Ast().node(7).str("%")
                .node(7).str("/").node(7).str("-").integer(9).integer(1).integer(2).integer(3).run());
        // 0.1 + 0.2
        assertEquals(new BigDecimal("0.3"), new Ast().node(7).str("+").decimal(0.1).decimal(0.2).run());
        // 1.5 * 2
        assertEquals(new BigDecimal("3.0"), new Ast().node(7).str("*").decimal(1.5).integer(2).run());
        // (2.5 - 0.5) / 4
        assertEquals(new BigDecimal("0.5"), new Ast().node(7).str("/")
                .node(7).str("-").decimal(2.5).decimal(0.5).integer(4).run());
        // 1.0 / 3 does not terminate
        assertEquals(new BigDecimal("0.3333333333333333333333333333333333"),
                new Ast().node(7).str("/").decimal(1.0).integer(3).run());
        // "a=" joined with 5
        assertEquals("a=5", new Ast().node(5).node(6).str("a=").integer(5).run());
        // "a=" joined with 0.5 + 1, from a stream that gives one byte a read
        assertEquals("a=1.5", new Ast().node(5).node(6).str("a=")
                .node(7).str("+").decimal(0.5).integer(1).runOneByteAtATime());
    }

    /**
     * The division by zero sits only on the right of && or ||, so those trees return only if a
     * false left side of && or a true left side of || skips the right.
     */
    @Test
    public void comparisonsAndLogic() throws Exception {
        // 1 < 1.5 && 2 >= 2 && 3 <= 3.0 && 2 == 2.0 && "a" != "b" && !(1 > 2)
        Ast all = new Ast();
        // Five && nodes written before their operands nest to the left and join the six
        // comparisons that follow.
        for (int i = 0; i < 5; i++) {
            all.node(17).str("&&");
        }
        // Integers compare with decimals by value, so 2 == 2.0 holds; node 16 negates the
        // comparison after it.
        all.node(15).str("<").integer(1).decimal(1.5)
                .node(15).str(">=").integer(2).integer(2)
                .node(15).str("<=").integer(3).decimal(3.0)
                .node(15).str("==").integer(2).decimal(2.0)
                .node(15).str("!=").node(6).str("a").node(6).str("b")
                .node(16).node(15).str(">").integer(1).integer(2);
        assertEquals(true, all.run());
        // 1 > 2 || 2 != 2
        assertEquals(false, new Ast().node(17).str("||")
                .node(15).str(">").integer(1).integer(2).node(15).str("!=").integer(2).integer(2).run());
        // 1 > 2 && 1 / 0 > 0, and 2 > 1 || 1 / 0 > 0: the right side is not run
        assertEquals(false, new Ast().node(17).str("&&").node(15).str(">").integer(1).integer(2)
                .node(15).str(">").node(7).str("/").integer(1).integer(0).integer(0).run());
        assertEquals(true, new Ast().node(17).str("||").node(15).str(">").integer(2).integer(1)
                .node(15).str(">").node(7).str("/").integer(1).integer(0).integer(0).run());
        // 1 > 2 || 2 == 2
        assertEquals(true, new Ast().node(17).str("||")
                .node(15).str(">").integer(1).integer(2).node(15).str("==").integer(2).integer(2).run());
    }

    @Test
    public void conditionTakesFirstTrueBranchElseTheElse() throws Exception {
        String[] expected = {"neg", "zero", "pos"};
        // Node 18 reads a branch count, then condition and branch pairs, then the else. For v = -1
        // neither condition holds and the else gives expected[0], "neg"; v = 0 gives "zero", v = 1
        // "pos".
        for (int v = -1; v <= 1; v++) {
            // if v > 0 "pos" else if v == 0 "zero" else "neg"
            Object result = new Ast().node(18).count(2)
                    .node(15).str(">").integer(v).integer(0).node(6).str("pos")
                    .node(15).str("==").integer(v).integer(0).node(6).str("zero")
                    .node(6).str("neg").run();
            assertEquals(expected[v + 1], result);
        }
    }

    /**
     * Node 9 reads a pair count, then each key as a plain string with no node code, then its value
     * node; node 8 reads an element count and the elements.
     */
    @Test
    public void arrayObjectAndProperty() throws Exception {
        // {"a": [1, "x"], "b": 2}
        Ast obj = new Ast().node(9).count(2)
                .str("a").node(8).count(2).integer(1).node(6).str("x")
                .str("b").integer(2);
        JSONObject json = (JSONObject) obj.run();
        assertEquals("[1,\"x\"]", json.getJSONArray("a").toString());
        assertEquals(2, json.get("b"));
        // {"b": 2}.b
        assertEquals(2, new Ast().node(10).node(9).count(1).str("b").integer(2).str("b").run());
    }

    /**
     * def writes the name, parameter names and one body node, here a condition with one branch;
     * fact(5) = 5 * 4 * 3 * 2 * 1 = 120.
     */
    @Test
    public void recursion() throws Exception {
        // fact(n) = if n <= 1 then 1 else n * fact(n - 1); fact(5)
        Ast ast = new Ast().node(1).count(2)
                .def("fact", "n").node(18).count(1)
                .node(15).str("<=").call("n", 0).integer(1).integer(1)
                .node(7).str("*").call("n", 0).call("fact", 1).node(7).str("-").call("n", 0).integer(1)
                .call("fact", 1).integer(5);
        assertEquals(120, ast.run());
    }

    @Test
    public void argumentNamedLikeTheParameter() throws Exception {
        // g(x) = x; f(x) = g(x + 1); f(1)
        Ast ast = new Ast().node(1).count(3)
                .def("g", "x").call("x", 0)
                .def("f", "x").call("g", 1).node(7).str("+").call("x", 0).integer(1)
                .call("f", 1).integer(1);
        // g returns 2 only if x + 1 is evaluated with f's x = 1 before g binds its own x.
        assertEquals(2, ast.run());
    }

    /**
     * Node 12 names inc without calling it, so ap receives it as a value and calls it through fn:
     * inc(41) = 42.
     */
    @Test
    public void functionPassedAsArgument() throws Exception {
        // inc(v) = v + 1; ap(fn, v) = fn(v); ap(inc, 41)
        Ast ast = new Ast().node(1).count(3)
                .def("inc", "v").node(7).str("+").call("v", 0).integer(1)
                .def("ap", "fn", "v").call("fn", 1).call("v", 0)
                .call("ap", 2).node(12).str("inc").integer(41);
        assertEquals(42, ast.run());
    }

    /**
     * Node 14 reads a module name and one body node. def("x") with no parameters defines x with
     * body 7, and node 19 names m's add, called with the caller's x: 7 + 3 = 10.
     */
    @Test
    public void moduleCallWithCallersValues() throws Exception {
        // module m { add(a, b) = a + b }; x = 7; m:add(x, 3)
        Ast ast = new Ast().node(1).count(3)
                .node(14).str("m").def("add", "a", "b").node(7).str("+").call("a", 0).call("b", 0)
                .def("x").integer(7)
                .node(2).node(19).str("m").str("add").count(2).call("x", 0).integer(3);
        assertEquals(10, ast.run());
    }

    @Test
    public void pluginMethodCall() throws Exception {
        // s.concat(" world")
        Ast ast = new Ast().node(2).node(10).node(12).str("s").str("concat").count(1).node(6).str(" world");
        // The plugin map binds s to "hello"; node 10 reads s through node 12, then the method
        // name, and node 2 calls it.
        assertEquals("hello world", ast.run(Collections.singletonMap("s", "hello")));
        // s.substring(1): a method with an int parameter
        ast = new Ast().node(2).node(10).node(12).str("s").str("substring").count(1).integer(1);
        assertEquals("ello", ast.run(Collections.singletonMap("s", "hello")));
    }

    @Test
    public void reportedErrors() throws Exception {
        // The messages carry the missing name, and the last shows that an existing module lacking
        // g is reported as a missing m:g.
        assertError("无此类型", new Ast().node(99));
        assertError("不支持外部函数调用", new Ast().node(13));
        assertError("函数不存在：nope", new Ast().call("nope", 0));
        assertError("模块不存在：m:f", new Ast().node(2).node(19).str("m").str("f").count(0));
        // module m { }; m:g()
        assertError("函数不存在：m:g", new Ast().node(1).count(2)
                .node(14).str("m").node(1).count(0)
                .node(2).node(19).str("m").str("g").count(0));
    }

    /**
     * fail throws an AssertionError, which is not a RuntimeException, so a tree that runs without
     * error escapes the catch and fails the test.
     */
    private static void assertError(String message, Ast ast) throws Exception {
        try {
            ast.run();
            fail("expected: " + message);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
