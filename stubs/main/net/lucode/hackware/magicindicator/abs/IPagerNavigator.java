// Stand-in for MagicIndicator's IPagerNavigator: what a MagicIndicator shows and forwards page
// selection to.
package net.lucode.hackware.magicindicator.abs;

public interface IPagerNavigator {

    void onAttachToMagicIndicator();

    void onPageSelected(int position);
}
