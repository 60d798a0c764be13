/*
 * Stand-in for AppLovin MAX's MaxError: why a load or display failed.
 */
package com.applovin.mediation;

/**
 * Only getMessage here; the real MaxError also has getCode.
 */
public interface MaxError {
    String getMessage();
}
