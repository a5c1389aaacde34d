package app.ui;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import ru.mitatro.app.SubscriptionActivity;

/**
 * Runnable with two modes: 0 scrolls a View into view, any other value runs the checkout request
 * for a SubscriptionActivity. The target must match the mode or the cast fails.
 */
public final class ScrollOrCheckoutTask implements Runnable
{
	public final KeyEvent.Callback target;
	public final int mode;
	
	public ScrollOrCheckoutTask(KeyEvent.Callback tr, int md)	
	{ 
		mode = md;
		target = tr; 
	}
	
	@Override
	public final void run()
	{
		switch (mode)
		{
			case 0 -> 
			{
				/**
				Просит родителей прокрутить экран так, чтобы элемент был виден целиком.
				*/
				final View view = (View)target;
				final int w = view.getWidth(),
						h = view.getHeight();
				
				// The rectangle is in the view's own coordinates, so (0, 0, w, h) covers the whole
				// view; false asks for a non-immediate scroll.
				view.requestRectangleOnScreen(new Rect(0, 0, w, h), false);
			}
			
			default ->
			{
				/**
				Создает checkout-сессию на сервере.
				При успехе передаёт ссылку на оплату в UI-поток, иначе передаёт туда ошибку.
				*/
				final SubscriptionActivity act = (SubscriptionActivity)target;				
				final Object result;
				
				{
					Object tmp;
					try
					{
						final AuthRepository r = act.repository;
			
						if (r == null) Intrinsics.throwUninitializedPropertyAccessException("repository");
			
						final String tok = r.getToken();
						final ApiClient client = r.apiClient;
				
						// Posts an empty JSON body with the stored token; a missing "checkoutUrl"
						// field throws and ends up as a Failure.
						final JSONObject obj = client.sendRequest("/v1/account/payments/checkout-session", new JSONObject(), tok, "POST");
			
						final String chkUrl = obj.getString("checkoutUrl");
						tmp = chkUrl;
					} 
					catch (final Throwable ex) { tmp = new Result.Failure(ex); }
					result = tmp;
				}
				
				if (!(result instanceof Result.Failure)) 
				{
					final String url = (String)result;
					act.runOnUiThread(new DelayedReconnect(act, url, 2));
				}
				
				final Throwable ex = ResultUtils.exceptionOrNull(result);
				if (ex != null) act.runOnUiThread(new DelayedReconnect(act, ex, 3));
			}
		}
	}	
}
