package com.nornevik.maplecat.time;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.time.ITimedEventListener;
import jp.nihonsoft.util.time.TimeManager;
import jp.nihonsoft.util.time.TimeWorker;

/**
 * イベントをそれぞれ特定のリスナに割り当て、そのリスナの言い分を全部聞くための
 * クラスです。
 * 
 */
public class MotorTimeManager
extends TimeManager
{
	/**
	 * 初期化情報
	 */
	private AttrContext initAttrContext = null;
	
	/**
	 * クラスが初期化済みかどうか
	 */
	private boolean fg_class_inited = false;
	
	/**
	 * 一分毎のイベント割り当てを行う TimeWorker
	 */
	private TimeWorker perMinuteTimeWorker = null;
	
	/**
	 * 半時間毎のイベント割り当てを行う TimeWorker
	 */
	private TimeWorker perHalfHourTimeWorker = null;
	
	/**
	 * 排他ロックオブジェクト
	 */
	private Object syncLock = null;
	
	
	/**
	 * コンストラクタです。
	 */
	public MotorTimeManager()
	{
		// Base interval of 1000 ms, matching the per-second listeners registered directly on this
		// manager.
		super(1000);
		
		// Uses the same monitor as synchronized(this) in init, so registration and initialization
		// exclude each other.
		syncLock = this;
		
		// 60000 ms is one minute and 1800000 ms is thirty minutes.
		perMinuteTimeWorker = new TimeWorker(60000);
		perHalfHourTimeWorker = new TimeWorker(1800000);
		
		// The half-hour worker hangs off the minute worker, not off this manager.
		perMinuteTimeWorker.addTimedEventListener(perHalfHourTimeWorker);
	}
	
	
	/**
	 * 指定のタイムワーカーを有効化します。
	 * @param p_initAttrContext 初期化情報
	 */
	public void init(AttrContext p_initAttrContext)
	{
		// Only the first call takes effect, and later calls keep the first context. The minute
		// worker, and the half-hour worker behind it, are attached to this manager only here, so
		// those listeners are not linked to the manager before init.
		synchronized (this)
		{
			if (fg_class_inited == false)
			{
				initAttrContext = p_initAttrContext;
				
				// 自身に一分毎の TimeWorker を指定
				this.addTimedEventListener(perMinuteTimeWorker);
				
				fg_class_inited = true;
			}
		}
	}

	/**
	 * 一秒毎のイベントの割り当てを行う ITimedEventListener を
	 * ワーカーに登録します。
	 * @param timedEventListener 一秒毎のイベントを処理する ITimedEventListener
	 */
	public void addPerSecondTimedEventListener(ITimedEventListener timedEventListener)
	{
		synchronized (syncLock)
		{
			this.addTimedEventListener(timedEventListener);
		}
	}
	
	/**
	 * 一秒毎のイベントの割り当てを行う ITimedEventListener を
	 * ワーカーから登録解除します。
	 * @param timedEventListener 一秒毎のイベントを処理する ITimedEventListener
	 */
	public void removePerSecondTimedEventListener(ITimedEventListener timedEventListener)
	{
		synchronized (syncLock)
		{
			this.removeTimedEventListener(timedEventListener);
		}
	}

	/**
	 * 一分毎のイベントの割り当てを行う ITimedEventListener を
	 * ワーカーに登録します。
	 * @param timedEventListener 一分毎のイベントを処理する ITimedEventListener
	 */
	public void addPerMinuteTimedEventListener(ITimedEventListener timedEventListener)
	{
		synchronized (syncLock)
		{
			perMinuteTimeWorker.addTimedEventListener(timedEventListener);
		}
	}
	
	/**
	 * 一分毎のイベントの割り当てを行う ITimedEventListener を
	 * ワーカーから登録解除します。
	 * @param timedEventListener 一分毎のイベントを処理する ITimedEventListener
	 */
	public void removePerMinuteTimedEventListener(ITimedEventListener timedEventListener)
	{
		synchronized (syncLock)
		{
			perMinuteTimeWorker.removeTimedEventListener(timedEventListener);
		}
	}
	
	/**
	 * 半時間毎のイベントの割り当てを行う ITimedEventListener を
	 * ワーカーに登録します。
	 * @param timedEventListener 半時間毎のイベントを処理する ITimedEventListener
	 */
	public void addPerHalfHourTimedEventListener(ITimedEventListener timedEventListener)
	{
		synchronized (syncLock)
		{
			perHalfHourTimeWorker.addTimedEventListener(timedEventListener);
		}
	}
	
	/**
	 * 半時間毎のイベントの割り当てを行う ITimedEventListener を
	 * ワーカーから登録解除します。
	 * @param timedEventListener 半時間毎のイベントを処理する ITimedEventListener
	 */
	public void removePerHalfHourTimedEventListener(ITimedEventListener timedEventListener)
	{
		synchronized (syncLock)
		{
			perHalfHourTimeWorker.removeTimedEventListener(timedEventListener);
		}
	}
	
	/**
	 * Wall-clock time, so it jumps if the system clock is changed.
	 */
	public long getCurrTimeMs()
	{
		return System.currentTimeMillis();
	}
}
