/*
 * Empty public class with no fields, methods or state of its own.
 */
package com.beldetia.clustering.common;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

@Beta
@PublicApi
public class UnitPathAssigner {
}
