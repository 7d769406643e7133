/*
 * Holds Redis key prefixes, each ending in a colon, so that an identifier such as a token or user
 * id appended to it forms the full key.
 */
package com.lx.constant;

import com.lx.annotation.Note;

public class DefaultRedisConstant {

	public interface RedisPrefix {  
		  
		String NUMBER_OF_LIMIT = "systemServer:numberOfLimit:";

		//------------------------------------------用户登陆信息-------------------------------------------------- 
		
		String USER_LOGIN_INFO_USER_INFO_APPID_BY_TOKEN   = "systemServer:userLoginInfo:token:";  
		
		@Note("缓存登录的用户id")
		String USER_LOGIN_INFO_USER_INFO_USER_ID  = "systemServer:userLoginInfo:userId:"; 
		
		String USER_LOGIN_INFO_TOKEN_BY_USER_ID_USER_TYPE = "systemServer:userLoginInfo:userId:userType:token:";
	} 
	
	

	
	
	
	
}
