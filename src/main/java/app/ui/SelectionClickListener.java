package app.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.Set;

/**
 * Toggles the package of the clicked row in the adapter's selected set.
 */
public final class SelectionClickListener implements AdapterView.OnItemClickListener
{
	public final InstalledAppAdapter adapter;
	
	public SelectionClickListener(InstalledAppAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	@Override
	public final void onItemClick(AdapterView adapterView, View view, int position, long id)
	{
		/**
		Переключает выбор пакета: добавляет его к выбранным, если его там не было,
		иначе удаляет.
		Уведомляет адаптер об изменении данных и сообщает об изменении выбора.
		*/
		final InstalledAppAdapter adapter = this.adapter;
		
		// position indexes visibleApps, the filtered list on screen, not the full list of apps.
		String packageName = ((InstalledApp)adapter.visibleApps.get(position)).packageName;
		
		final Set<String> selected = adapter.selectedPackages;
		
		// add returns false when the package is already selected, so that case becomes a removal;
		// one click always flips the state.
		if (!selected.add(packageName))
		{
			selected.remove(packageName);
		}		
		
		adapter.notifyDataSetChanged();
		adapter.onSelectionChanged.invoke();
	}	
}
