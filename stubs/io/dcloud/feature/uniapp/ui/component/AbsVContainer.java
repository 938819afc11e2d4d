/** Stand-in for uni-app's AbsVContainer (not served); empty. */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
