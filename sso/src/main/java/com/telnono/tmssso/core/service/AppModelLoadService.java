/*
 * Declares one method that returns a list of product id strings.
 */
package com.telnono.tmssso.core.service;

import java.util.List;

public interface AppModelLoadService {

    public List<String> getProductIds();

}
