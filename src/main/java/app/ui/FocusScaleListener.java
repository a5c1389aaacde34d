package app.ui;

import android.view.View;

/**
Анимирует масштабирование элемента в зависимости от наличия фокуса.
При получении фокуса увеличивает элемент, а при потере — возвращает к исходному состоянию.
Дополнительно вызывает прокрутку к элементу при получении фокуса.
*/

public final class FocusScaleListener implements View.OnFocusChangeListener
{
	@Override
	public final void onFocusChange(View view, boolean hasFocus)
	{			
		/**
		Анимация масштабирования элемента в зависимости от наличия фокуса.
		При получении фокуса элемент увеличивается, а при потере — возвращается к исходному состоянию.
		Также вызывается прокрутка к элементу при получении фокуса.
		@param view элемент, фокус которого изменился
		@param hasFocus флаг наличия фокуса
		*/
		final long duration = 120L;
		final float restingElevation = 0.0F,
					focusedElevation = 12.0F,
					restingScale = 1.0F,
					focusedScale = 1.045F;
		
		// Scale and elevation are set together, so a focused item both grows by 4.5% and lifts by
		// 12 units of depth over 120 ms; losing focus returns both to 1.0 and 0.
		view.animate().scaleX(hasFocus ? focusedScale	:	restingScale)	
		.scaleY(hasFocus ? focusedScale	:	restingScale)
		.translationZ(hasFocus ? focusedElevation	:	restingElevation)
		.setDuration(duration).start();
		
		// The scroll is posted rather than run at once so it happens after the focus change is
		// handled; mode 0 of ScrollOrCheckoutTask only asks parents to show the whole view.
		if (hasFocus) view.post(new ScrollOrCheckoutTask(view, 0));
	}	
}
