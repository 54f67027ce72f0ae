package com.bradato.client;

/**
 * Deprecated subclass of AbstractMessageResultHandler that adds no behaviour.
 *
 * @deprecated Use AbstractMessageResultHandler instead
 */
@Deprecated
public class SmartMessageResultHandler extends AbstractMessageResultHandler {
}
