/*
 * Shared contract: each model is Serializable and supplies a fixed root name.
 */
package com.veldaria.vint.model;

import java.io.Serializable;

public interface VintModel extends Serializable {
 public String getRootName();
}
