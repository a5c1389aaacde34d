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
	
	public ScrollOrCheckoutTask(KeyEvent.Callback target, int mode)	
	{ 
		this.mode = mode;
		this.target = target; 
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
				final int width = view.getWidth(),
						height = view.getHeight();
				
				// The rectangle is in the view's own coordinates, so (0, 0, width, height) covers the whole
				// view; false asks for a non-immediate scroll.
				view.requestRectangleOnScreen(new Rect(0, 0, width, height), false);
			}
			
			default ->
			{
				/**
				Создает checkout-сессию на сервере.
				При успехе передаёт ссылку на оплату в UI-поток, иначе передаёт туда ошибку.
				*/
				final SubscriptionActivity activity = (SubscriptionActivity)target;				
				final Object result;
				
				{
					Object outcome;
					try
					{
						final AuthRepository repository = activity.repository;
			
						if (repository == null) Intrinsics.throwUninitializedPropertyAccessException("repository");
			
						final String token = repository.getToken();
						final ApiClient client = repository.apiClient;
				
						// Posts an empty JSON body with the stored token; a missing "checkoutUrl"
						// field throws and ends up as a Failure.
						final JSONObject response = client.sendRequest("/v1/account/payments/checkout-session", new JSONObject(), token, "POST");
			
						final String checkoutUrl = response.getString("checkoutUrl");
						outcome = checkoutUrl;
					} 
					catch (final Throwable thrown) { outcome = new Result.Failure(thrown); }
					result = outcome;
				}
				
				if (!(result instanceof Result.Failure)) 
				{
					final String url = (String)result;
					activity.runOnUiThread(new ContextActionTask(activity, url, 2));
				}
				
				final Throwable error = ResultUtils.exceptionOrNull(result);
				if (error != null) activity.runOnUiThread(new ContextActionTask(activity, error, 3));
			}
		}
	}	
}
