/*
 * Purchase kinds: pay-center calls keyed by item name or item number, their GTW-converted forms,
 * express checkout, and unknown.
 */
package com.fensaria.muse;

public enum PurchaseTypeEnum
{
	unknow,                           //未知type
	GTW_openPayCenter,                //將API轉為GTW後的openPayCenter
	openPayCenter,                    //用itemName做序列的openPayCenter
	openPayCenterByItemNumber,        //用itemNumber做序列的openPayCenter
	expressCheckout,                  //express
	GTW_openPayCenterByItemNumber,    //將API轉為GTW後的openPayCenterByItemNumber
}
