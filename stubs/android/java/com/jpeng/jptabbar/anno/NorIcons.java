// Stand-in for JPTabBar (com.jpeng:JPTabBar, not served by any registry): marks the activity field
// (an int[] of drawable ids) that holds the tab icons; JPTabBar reads it by reflection.
package com.jpeng.jptabbar.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The tab icons, in tab order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NorIcons {
}
