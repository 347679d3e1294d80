/*
 * Engine search fragment inheriting all behavior from AbsNonSortableEngineSearchFragment
 * unchanged.
 */
package evtetra.android.hireadroid.engine.fragments;

public class MonsterFragment extends AbsNonSortableEngineSearchFragment {

}
