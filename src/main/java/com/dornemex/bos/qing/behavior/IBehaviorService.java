package com.dornemex.bos.qing.behavior;

/**
 * A service whose calls are recorded as user behaviour.
 */
public interface IBehaviorService {
}
