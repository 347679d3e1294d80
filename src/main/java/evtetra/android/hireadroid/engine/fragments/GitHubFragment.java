/*
 * Declares no members, so every behaviour is inherited from AbsNonSortableEngineSearchFragment
 * unchanged.
 */
package evtetra.android.hireadroid.engine.fragments;

public class GitHubFragment extends AbsNonSortableEngineSearchFragment {

}
