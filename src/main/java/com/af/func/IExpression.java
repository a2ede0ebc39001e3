/*
 * Node of the evaluation tree, whose value is computed within a Delegate scope.
 */
package com.af.func;

public interface IExpression {
    Object invoke(Delegate del);
}
