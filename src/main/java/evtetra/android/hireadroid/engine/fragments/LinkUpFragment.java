/*
 * Declares no members, so every behaviour is inherited from AbsEngineSearchFragment unchanged.
 */
package evtetra.android.hireadroid.engine.fragments;

public class LinkUpFragment extends AbsEngineSearchFragment {

}
