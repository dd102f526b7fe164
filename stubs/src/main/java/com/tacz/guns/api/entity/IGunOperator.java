/* Stand-in skeleton for com.tacz.guns.api.entity.IGunOperator: not yet written. */
package com.tacz.guns.api.entity;

public interface IGunOperator {
}
