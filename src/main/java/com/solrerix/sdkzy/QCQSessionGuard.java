/*
 * Declares a one-method contract, acceptsSession, that an implementer answers with true or false.
 */
package com.solrerix.sdkzy;

public interface QCQSessionGuard {
    boolean acceptsSession();
}
