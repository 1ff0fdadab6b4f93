package app.ui.listener;

/**
 * Implemented by the activity that hosts the entry list.
 */
public interface OnFragmentInteractionListener {
}
