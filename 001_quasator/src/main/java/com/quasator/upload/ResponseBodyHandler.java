/*
 * Response handler for RangeChecker's POST. It returns the whole body as bytes, or null when the
 * response has no entity, and parseRange turns a null into -6.
 */
package com.quasator.upload;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

final class ResponseBodyHandler implements ResponseHandler<byte[]>{
	
	final RangeChecker rangeChecker;
	
	ResponseBodyHandler(RangeChecker rangeChecker){
		this.rangeChecker = rangeChecker;
	}

	@Override
	public final byte[] handleResponse(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		byte[] data = null;
		
		if(entity != null){
			data = EntityUtils.toByteArray(entity);	
		}
		
		return data;
	}
	
}
