/*
 * Records the choice from the supported-orders menu. It logs the choice to analytics, stores it in
 * the package summary's extras under "supports" and saves, but does not change the row text.
 */
package com.solrozo.qcm.activities;

class SupportsCallback implements callbacks.ResultCallback2
{
	SupportsCallback(SupportsClick supportsClick)
	{
		this.click = supportsClick;
	}

	private final SupportsClick click;

	public void applySupports(String result)
	{
		this.click.listener.activity.analytics.logEditSupports(result);
		this.click.listener.activity.getQPackage().getSummary().putExtra("supports", result);
		this.click.listener.activity.saveAsync();
	}

	@Override
	public void onComplete(Object result)
	{
		applySupports((String) result);
	}
}
