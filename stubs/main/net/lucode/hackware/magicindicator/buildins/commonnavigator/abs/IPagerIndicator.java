// Stand-in for MagicIndicator's IPagerIndicator: a view drawn over the titles to mark the selected
// one (the CommonNavigator stand-in lays it over the title row when it is a View).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * Declares none of MagicIndicator's paging callbacks.
 */
public interface IPagerIndicator {
}
