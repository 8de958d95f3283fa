package com.dornemex.bos.qing.common.strategy;

/**
 * A strategy the host may plug in, registered by its interface.
 */
public interface ICustomStrategy {
}
