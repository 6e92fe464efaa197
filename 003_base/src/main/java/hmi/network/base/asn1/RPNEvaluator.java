package hmi.network.base.asn1;

/**
 * Evaluates a reverse-Polish capability expression to a truth value.
 */
public interface RPNEvaluator {

    boolean isTrue(String rpnExpression);
}
