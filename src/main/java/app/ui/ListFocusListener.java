package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * On dialog show in TV mode, prepares the dialog list for navigation by the remote: selector,
 * focusability, preselected row and focus.
 */
public final class ListFocusListener implements DialogInterface.OnShowListener
{
	public final MainActivity activity;
	public final AlertDialog dialog;
	public final int selectedIndex;
	
	public ListFocusListener(MainActivity activity, AlertDialog dialog, int selectedIndex)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.selectedIndex = selectedIndex;
	}
	
	@Override
	public final void onShow(DialogInterface dialog)
	{
		/**
		В режиме ТВ задаёт списку диалога селектор, делает его фокусируемым,
		выделяет выбранный пункт и переводит на список фокус.
		@param dialog диалоговое окно
		*/
		if (activity.isTv())
		{
			// The list is read from the stored dialog, not the callback argument; it may be null
			// when the dialog has no list, hence the check below.
			final ListView list = this.dialog.getListView();
			
			if (list != null) 
			{
				list.setSelector(R.drawable.tv_list_selector);
				list.setFocusable(true);
				// selectedIndex must be a valid row of the list for the preselection to land on an
				// item.
				list.setSelection(selectedIndex);
				list.requestFocus();
			}
		}
	}	
}
