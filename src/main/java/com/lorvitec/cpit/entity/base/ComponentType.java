package com.lorvitec.cpit.entity.base;

import java.math.BigDecimal;

/**
 * Component type ids (COMPONENT.COMPTYPEID).
 */
public class ComponentType {

    /** The primary scheduler. */
    public static final BigDecimal COMPTYPEID_PRIMARY_SCHEDULER = BigDecimal.ZERO;
}
