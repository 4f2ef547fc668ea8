/*
 * Describes a scene transition: its type, an optional gray mask path, a display title and a
 * duration in seconds. The type and mask setters return this, so Scene.setTransition can update an
 * existing instance in place. The Parcel pair writes the type as its ordinal, with -1 for null, so
 * the order of the enum constants must stay stable.
 */
package com.rd.vecore.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 表示一个转场对象
 * 
 * 
 */
public class Transition implements Parcelable {
	private String title;
	private TransitionType type;
	private String grayAlphaPath;
	/**
	 * Starting value for every constructor, so a new transition lasts 1 second until setDuration
	 * changes it.
	 */
	private float duration = 1f;

	/**
	 * Reads title, type ordinal, mask path and duration in the order writeToParcel writes them.
	 */
	protected Transition(Parcel in) {
		title = in.readString();
		int tmpType = in.readInt();
		type = tmpType == -1 ? null : TransitionType.values()[tmpType];
		grayAlphaPath = in.readString();
		duration = in.readFloat();
	}

	/**
	 * 构造函数
	 * 
	 * @param type
	 *            转场类型
	 */
	public Transition(TransitionType type) {
		super();
		this.type = type;
	}

	/**
	 * Leaves the title null and the duration at 1.
	 */
	public Transition(TransitionType type, String grayAlphaPath) {
		super();
		this.type = type;
		this.grayAlphaPath = grayAlphaPath;
	}

	/**
	 * 获取转场的题目用于显示。
	 * 
	 * @return 题目名称
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 设置转场的题目用于显示。
	 * 
	 * @param title
	 *            题目名称
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取转场的类型
	 * 
	 * @return 转场的类型
	 */
	public TransitionType getType() {
		return type;
	}

	/**
	 * 设置转场的类型
	 * 
	 * @param type
	 * @see #getType()
	 */
	public Transition setType(TransitionType type) {
		this.type = type;
		return this;
	}

	/**
	 * 获取自定义蒙版路径
	 * 
	 * @return 转场蒙版路径
	 */
	public String getGrayAlphaPath() {
		return grayAlphaPath;
	}

	/**
	 * 设置转场蒙版
	 * 
	 * @param grayAlphaPath
	 *            蒙版路径
	 * @see #getGrayAlphaPath()
	 */
	public Transition setGrayAlphaPath(String grayAlphaPath) {
		this.grayAlphaPath = grayAlphaPath;
		return this;
	}

	/**
	 * 获取转场时间
	 * 
	 * @return
	 */
	public float getDuration() {
		return duration;
	}

	/**
	 * 设置转场时间
	 * 
	 * @param duration
	 * @return
	 */
	public Transition setDuration(float duration) {
		this.duration = duration;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeInt(type == null ? -1 : type.ordinal());
		dest.writeString(grayAlphaPath);
		dest.writeFloat(duration);
	}

	public static final Creator<Transition> CREATOR = new Creator<Transition>() {
		@Override
		public Transition createFromParcel(Parcel in) {
			return new Transition(in);
		}

		@Override
		public Transition[] newArray(int size) {
			return new Transition[size];
		}
	};
}
