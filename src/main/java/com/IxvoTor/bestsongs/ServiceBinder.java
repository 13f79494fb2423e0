package com.IxvoTor.bestsongs;

import android.os.Binder;

/**
 * Returned by a local service's onBind, so a bound client gets the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
