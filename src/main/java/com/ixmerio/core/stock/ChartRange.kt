/*
 * Enumerates the chart time spans, from one hour to year to date.
 */
package com.ixmerio.core.stock

enum class ChartRange { ONE_HOUR, ONE_DAY, ONE_WEEK, ONE_MONTH, YEAR_TO_DATE }
