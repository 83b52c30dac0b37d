/*
 * Reads and writes the four catalogue query parameters (catalogueId, categoryId, productId,
 * topicId) on Android Uris, and classifies links by their last path segment. appendCatalogueParams
 * writes the values of a CatalogueContentNotificationData onto a Uri.Builder.
 * parseCatalogueContent reads the same four keys back into a new instance, so the key strings in
 * both methods must stay in step. Every method is static and none keeps state.
 */
package com.dordavia.sling.util;

import android.net.Uri;
import android.util.Log;

import com.dordavia.sling.model.CatalogueContentNotificationData;

import core.framework.common.logging.Logger;

public class CatalogueDeepLinks
{
	/**
	 * Each value is turned into text with String.valueOf and is appended only if that text is not
	 * blank; the keys written here are the ones parseCatalogueContent reads.
	 */
	public static void appendCatalogueParams(Uri.Builder builder, CatalogueContentNotificationData catalogueContentInfo)
	{
		if (StringUtils.isNotBlank(String.valueOf(catalogueContentInfo.getCatalogueId())))
		{
			builder.appendQueryParameter("catalogueId", String.valueOf(catalogueContentInfo.getCatalogueId()));
		}
		if (StringUtils.isNotBlank(String.valueOf(catalogueContentInfo.getCategoryId())))
		{
			builder.appendQueryParameter("categoryId", String.valueOf(catalogueContentInfo.getCategoryId()));
		}
		if (StringUtils.isNotBlank(String.valueOf(catalogueContentInfo.getProductId())))
		{
			builder.appendQueryParameter("productId", String.valueOf(catalogueContentInfo.getProductId()));
		}
		if (StringUtils.isNotBlank(String.valueOf(catalogueContentInfo.getTopicId())))
		{
			builder.appendQueryParameter("topicId", String.valueOf(catalogueContentInfo.getTopicId()));
		}
	}

	/**
	 * appendQueryParameter adds to any query already in url and does not replace an existing
	 * parameter with the same key, so that key can end up in the result twice.
	 */
	public static Uri buildUrlWithParam(String url, String paramKey, String paramValue)
	{
		Uri uri = Uri.parse(url);  // starting uri
		Uri.Builder builder = uri.buildUpon();
		builder.appendQueryParameter(paramKey, paramValue);
		return builder.build();
	}

	/**
	 * Returns null when allEmpty reports all four values as empty; a missing key reads as null.
	 * Otherwise each key is parsed on its own, and a blank or non-integer value is only logged and
	 * leaves that field unset. For example, ?catalogueId=12&productId=abc sets catalogueId to 12,
	 * logs an error for productId, and logs empty categoryId and topicId.
	 */
	public static CatalogueContentNotificationData parseCatalogueContent(Uri uri)
	{
		String catalogueIdStr = uri.getQueryParameter("catalogueId");
		String categoryIdStr = uri.getQueryParameter("categoryId");
		String productIdStr = uri.getQueryParameter("productId");
		String topicIdStr = uri.getQueryParameter("topicId");

		CatalogueContentNotificationData info = new CatalogueContentNotificationData();
		if (StringUtils.allEmpty(catalogueIdStr, categoryIdStr, productIdStr, topicIdStr))
		{
			Logger.log(Log.ERROR, "DeepLinkHelper", "Not catalogue content deeplink");
			return null;
		}
		if (StringUtils.isNotBlank(catalogueIdStr))
		{
			try
			{
				int value = Integer.parseInt(catalogueIdStr);
				info.setCatalogueId(value);
			}
			catch (NumberFormatException nfex)
			{
				Logger.log(Log.ERROR, "DeepLinkHelper", "error in reading catalogueId");
			}
		}
		else {
			Logger.log(Log.ERROR, "DeepLinkHelper", "empty catalogueId");
		}

		if (StringUtils.isNotBlank(categoryIdStr))
		{
			try
			{
				int value = Integer.parseInt(categoryIdStr);
				info.setCategoryId(value);
			}
			catch (NumberFormatException nfex)
			{
				Logger.log(Log.ERROR, "DeepLinkHelper", "error in reading categoryId");
			}
		}
		else {
			Logger.log(Log.ERROR, "DeepLinkHelper", "empty categoryId");
		}

		if (StringUtils.isNotBlank(productIdStr))
		{
			try
			{
				int value = Integer.parseInt(productIdStr);
				info.setProductId(value);
			}
			catch (NumberFormatException nfex)
			{
				Logger.log(Log.ERROR, "DeepLinkHelper", "error in reading productId");
			}
		}
		else {
			Logger.log(Log.ERROR, "DeepLinkHelper", "empty productId");
		}

		if (StringUtils.isNotBlank(topicIdStr))
		{
			try
			{
				int value = Integer.parseInt(topicIdStr);
				info.setTopicId(value);
			}
			catch (NumberFormatException nfex)
			{
				Logger.log(Log.ERROR, "DeepLinkHelper", "error in reading topicId");
			}
		}
		else {
			Logger.log(Log.ERROR, "DeepLinkHelper", "empty topicId");
		}
		return info;
	}

	/**
	 * Matches the last path segment exactly and with case, so the query and earlier segments play
	 * no part; the three checks below follow the same rule with other segment names.
	 */
	public static boolean isCataloguePaymentLink(Uri uri)
	{
		return uri!= null && StringUtils.isNotBlank(uri.getLastPathSegment()) && uri.getLastPathSegment().equals("catalogue_payment");
	}

	public static boolean isCategoryLink(Uri uri)
	{
		return uri!= null && StringUtils.isNotBlank(uri.getLastPathSegment()) && uri.getLastPathSegment().equals("category");
	}

	public static boolean isProductLink(Uri uri)
	{
		return uri!= null && StringUtils.isNotBlank(uri.getLastPathSegment()) && uri.getLastPathSegment().equals("product");
	}

	public static boolean isPromoLink(Uri uri)
	{
		return uri!= null && StringUtils.isNotBlank(uri.getLastPathSegment()) && uri.getLastPathSegment().equals("promo");
	}
}
