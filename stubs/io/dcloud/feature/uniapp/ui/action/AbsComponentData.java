/** Stand-in for uni-app's AbsComponentData (not served); empty. */
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
