/*
 * Lets the host rearrange players among four team lists (blue captain, pink captain, blue
 * guessers, pink guessers) by drag and drop. It acts only while networkData.isMaster() is true. On
 * a drop, onDrag finds the target list from the view under the drop and the source list from the
 * dragged row's parent, then maps both to role constants. update_values then writes the new roles
 * into the shared networkData and sends them through basicConnection. After that, both adapters
 * reload from networkData's per-role lists. Enter and exit events turn the pressed highlight of a
 * list on and off.
 */
package com.obdadex.codenames;

import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DragListener implements View.OnDragListener {
    /**
     * Supplies the activity, root view and networkData, and carries role changes to the other
     * players.
     */
    private BasicConnection basicConnection;
    private View view;
    /**
     * The four lists are looked up once in the constructor and used only for the enter/exit
     * highlight; findViewById returns null when the view lacks one, so each use is null-checked.
     */
    private RecyclerView pinkCaptain;
    private RecyclerView blueCaptain;
    private RecyclerView blueGuessers;
    private RecyclerView pinkGuessers;
    private Listener listener;
    MainActivity activity;

    /**
     * basicConnection.view must already contain the four lists when this runs, otherwise the
     * highlight fields stay null for the listener's lifetime.
     */
    DragListener(Listener listener, BasicConnection basicConnection) {
        this.listener = listener;
        this.activity = basicConnection.activity;
        this.view = basicConnection.view;
        this.basicConnection = basicConnection;
        pinkCaptain = view.findViewById(R.id.pinkCaptain);
        blueCaptain = view.findViewById(R.id.blueCaptain);
        blueGuessers = view.findViewById(R.id.blueGuessers);
        pinkGuessers = view.findViewById(R.id.pinkGuessers);
    }

    /**
     * Updates the shared role list for a move into target_role; source_role is the role of the
     * list the item came from.
     */
    private void update_values(int target_role, int source_role, String replace_item, String move_item){
        // users and role are parallel lists: role.get(i) is the role of users.get(i). indexOf
        // finds the mover by name, so with duplicate names the first match is changed.
        List<String> users = basicConnection.networkData.getUsers();
        List<Integer> role = basicConnection.networkData.getUsersRole();
        if(target_role == GlobalData.BLUE_CAPTAIN || target_role == GlobalData.PINK_CAPTAIN) {
            // An empty replace_item means the target captain list had no item, so only the mover
            // changes role.
            if (replace_item.equals("")) {
                role.set(users.indexOf(move_item), target_role);
                basicConnection.changeUserRole(move_item, target_role);
            }
            else {
                // A captain list holds at most the last item, so that captain is swapped back into
                // the mover's old role source_role.
                role.set(users.indexOf(move_item), target_role);
                role.set(users.indexOf(replace_item), source_role);
                // Both role changes go through one changeUserRoles call rather than two
                // changeUserRole calls.
                basicConnection.changeUserRoles(move_item, target_role, replace_item, source_role);
            }
        } else if(target_role == GlobalData.BLUE_GUESSER || target_role == GlobalData.PINK_GUESSER){
            role.set(users.indexOf(move_item), target_role);
            basicConnection.changeUserRole(move_item, target_role);
        }
        // onDrag reads networkData's pinkCaptain, blueCaptain, pinkGuessers and blueGuessers only
        // after this write-back and update_role_arrays call.
        basicConnection.networkData.setUsersRole(role);
        basicConnection.networkData.update_role_arrays();
    }

    /**
     * Handles every drag action this view receives. Returning true for all of them, including
     * ACTION_DRAG_STARTED, is what keeps Android delivering the later drag events to this view.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        int dragEvent = event.getAction();
        if(dragEvent == DragEvent.ACTION_DROP && basicConnection.networkData.isMaster()) {
            RecyclerView target;

            // The drag's local state is taken as the dragged row; its parent list is the source
            // and its tag is the row position.
            View view = (View) event.getLocalState();

            // A drop on a list or on its surrounding grid resolves to the same list. Any other
            // view is treated as a row, and its parent RecyclerView becomes the target.
            switch (v.getId()) {
                case R.id.blueCaptainGrid:
                case R.id.blueCaptain:
                    target = v.getRootView().findViewById(R.id.blueCaptain);
                    break;
                case R.id.pinkCaptain:
                case R.id.pinkCaptainGrid:
                    target = v.getRootView().findViewById(R.id.pinkCaptain);
                    break;
                case R.id.pinkGuessers:
                case R.id.pinkGuessersGrid:
                    target = v.getRootView().findViewById(R.id.pinkGuessers);
                    break;
                case R.id.blueGuessers:
                case R.id.blueGuessersGrid:
                    target = v.getRootView().findViewById(R.id.blueGuessers);
                    break;
                default:
                    target = (RecyclerView) v.getParent();
                    break;
            }

            // No dragged row means nothing to move, yet the drop is still reported as handled.
            if (view == null) {
                return true;
            }

            RecyclerView sourceParent = (RecyclerView) view.getParent();

            if((sourceParent == null) || (target == null)){
                return true;
            }

            // The tag is the row's adapter position; a negative value leaves move_item as "".
            int pos_item = (int) view.getTag();

            // Clears the highlight that ACTION_DRAG_ENTERED set on the target.
            target.setPressed(false);

            // Dropping a row back onto its own list changes nothing.
            if (target.getId() == sourceParent.getId()){
                return true;
            }

            ListAdapter adapterSource = (ListAdapter) sourceParent.getAdapter();
            List<String> sources = adapterSource.getList();
            String move_item = "";

            if(pos_item >= 0){
                move_item = sources.get(pos_item);
            }

            ListAdapter adapterTarget = (ListAdapter) target.getAdapter();
            List<String> targets = adapterTarget.getList();
            String replace_item = "";
            // The last row of the target is the one a captain move displaces. Example: an empty
            // target gives getItemCount() 0, so pos_replace is -1 and replace_item stays "".
            int pos_replace = adapterTarget.getItemCount() - 1;
            if(pos_replace >= 0) {
                replace_item = targets.get(pos_replace);
            }

            // -1 marks a list that is none of the four role lists; such drops stop at the check
            // below.
            int target_role = -1;
            int source_role = -1;

            if(target.getId() == R.id.blueCaptain){
                target_role = GlobalData.BLUE_CAPTAIN;
            } else if(target.getId() == R.id.pinkCaptain){
                target_role = GlobalData.PINK_CAPTAIN;
            } else if(target.getId() == R.id.blueGuessers){
                target_role = GlobalData.BLUE_GUESSER;
            } else if(target.getId() == R.id.pinkGuessers){
                target_role = GlobalData.PINK_GUESSER;
            }

            if(sourceParent.getId() == R.id.pinkCaptain){
                source_role = GlobalData.PINK_CAPTAIN;
            } else if(sourceParent.getId() == R.id.blueCaptain){
                source_role = GlobalData.BLUE_CAPTAIN;
            } else if(sourceParent.getId() == R.id.pinkGuessers){
                source_role = GlobalData.PINK_GUESSER;
            } else if(sourceParent.getId() == R.id.blueGuessers){
                source_role = GlobalData.BLUE_GUESSER;
            }

            if(source_role == -1 || target_role == -1){
                return true;
            }

            // Roles are updated before either adapter reloads, because the reload reads the lists
            // that update_values refreshes.
            update_values(target_role, source_role, replace_item, move_item);

            // Each adapter reloads the networkData list of its own role, and notifyDataSetChanged
            // redraws the whole list.
            if(source_role == GlobalData.PINK_CAPTAIN) {
                adapterSource.updateList(basicConnection.networkData.pinkCaptain);
                adapterSource.notifyDataSetChanged();
            } else if(source_role == GlobalData.BLUE_CAPTAIN) {
                adapterSource.updateList(basicConnection.networkData.blueCaptain);
                adapterSource.notifyDataSetChanged();
            } else if(source_role == GlobalData.PINK_GUESSER) {
                adapterSource.updateList(basicConnection.networkData.pinkGuessers);
                adapterSource.notifyDataSetChanged();
            } else if(source_role == GlobalData.BLUE_GUESSER) {
                adapterSource.updateList(basicConnection.networkData.blueGuessers);
                adapterSource.notifyDataSetChanged();
            }
            if(target_role == GlobalData.PINK_CAPTAIN) {
                adapterTarget.updateList(basicConnection.networkData.pinkCaptain);
                adapterTarget.notifyDataSetChanged();
            } else if(target_role == GlobalData.BLUE_CAPTAIN) {
                adapterTarget.updateList(basicConnection.networkData.blueCaptain);
                adapterTarget.notifyDataSetChanged();
            } else if(target_role == GlobalData.PINK_GUESSER) {
                adapterTarget.updateList(basicConnection.networkData.pinkGuessers);
                adapterTarget.notifyDataSetChanged();
            } else if(target_role == GlobalData.BLUE_GUESSER) {
                adapterTarget.updateList(basicConnection.networkData.blueGuessers);
                adapterTarget.notifyDataSetChanged();
            }
        } else if (dragEvent == DragEvent.ACTION_DRAG_ENTERED && basicConnection.networkData.isMaster()){
            View parent = (View) v.getParent();

            if(parent != null) {
                switch (parent.getId()){
                    case R.id.blueCaptainGrid:
                    case R.id.blueCaptain:
                        if(blueCaptain != null) {
                            blueCaptain.setPressed(true);
                        }
                        break;
                    case R.id.pinkCaptainGrid:
                    case R.id.pinkCaptain:
                        if(pinkCaptain != null) {
                            pinkCaptain.setPressed(true);
                        }
                        break;
                    case R.id.pinkGuessersGrid:
                    case R.id.pinkGuessers:
                        if(pinkGuessers != null) {
                            pinkGuessers.setPressed(true);
                        }
                        break;
                    case R.id.blueGuessersGrid:
                    case R.id.blueGuessers:
                        if(blueGuessers != null) {
                            blueGuessers.setPressed(true);
                        }
                        break;
                }
            }
        } else if(dragEvent == DragEvent.ACTION_DRAG_EXITED && basicConnection.networkData.isMaster()){
            View parent = (View) v.getParent();

            if(parent != null) {
                switch (parent.getId()){
                    case R.id.blueCaptainGrid:
                    case R.id.blueCaptain:
                        if(blueCaptain != null) {
                            blueCaptain.setPressed(false);
                        }
                        break;
                    case R.id.pinkCaptainGrid:
                    case R.id.pinkCaptain:
                        if(pinkCaptain != null) {
                            pinkCaptain.setPressed(false);
                        }
                        break;
                    case R.id.pinkGuessersGrid:
                    case R.id.pinkGuessers:
                        if(pinkGuessers != null) {
                            pinkGuessers.setPressed(false);
                        }
                        break;
                    case R.id.blueGuessersGrid:
                    case R.id.blueGuessers:
                        if(blueGuessers != null) {
                            blueGuessers.setPressed(false);
                        }
                        break;
                }
            }
        }
        return true;
    }
}
