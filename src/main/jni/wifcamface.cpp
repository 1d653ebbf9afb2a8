// Native library wifcamface: face detection (NKEffectEngine) and photo filters (NKFilterEngine),
// built with OpenCV. Pixels come as Android ARGB ints (0xAARRGGBB), which are BGRA bytes in memory.
#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>
#include <algorithm>
#include <string>
#include <vector>

// nk_FILTER ordinals
enum { FILTER_NONE, FILTER_MONO, FILTER_SEPIA, FILTER_NEGA, FILTER_BLUR };

static const int RECT_SLOTS = 14;     // nk_parts_rects: head0, head1, stamp0..stamp11
static const int STAMPS_PER_FACE = 6;

static cv::Rect clampRect(const cv::Rect &r, int w, int h) {
	return r & cv::Rect(0, 0, w, h);
}

extern "C" JNIEXPORT jstring JNICALL
Java_jp_co_bradalix_whatifcamera_NKEffectEngine_Exec(JNIEnv *env, jobject, jintArray pixels, jint w, jint h, jstring cascadeName) {
	jint *data = env->GetIntArrayElements(pixels, nullptr);
	cv::Mat bgra(h, w, CV_8UC4, data);
	cv::Mat gray;
	cv::cvtColor(bgra, gray, cv::COLOR_BGRA2GRAY);
	env->ReleaseIntArrayElements(pixels, data, JNI_ABORT);
	cv::equalizeHist(gray, gray);

	std::vector<cv::Rect> faces;
	const char *path = env->GetStringUTFChars(cascadeName, nullptr);
	cv::CascadeClassifier cascade;
	if (cascade.load(path)) {
		int minSide = std::max(24, std::min((int)w, (int)h) / 10);
		cascade.detectMultiScale(gray, faces, 1.1, 3, 0, cv::Size(minSide, minSide));
	}
	env->ReleaseStringUTFChars(cascadeName, path);
	std::sort(faces.begin(), faces.end(), [](const cv::Rect &a, const cv::Rect &b) { return a.area() > b.area(); });
	if (faces.size() > 2) faces.resize(2);

	std::vector<cv::Rect> slots(RECT_SLOTS);
	for (size_t i = 0; i < faces.size(); i++) {
		const cv::Rect &f = faces[i];
		// head part (3:4) over the face, reaching above the forehead
		slots[i] = clampRect(cv::Rect(f.x - f.width / 4, f.y - f.height * 3 / 4, f.width * 3 / 2, f.width * 2), w, h);
		// stamps around the face: left and right of it, above, and below
		int s = f.width / 2;
		cv::Rect around[STAMPS_PER_FACE] = {
			{f.x - s, f.y + f.height / 4, s, s}, {f.x + f.width, f.y + f.height / 4, s, s},
			{f.x - s, f.y - s, s, s}, {f.x + f.width, f.y - s, s, s},
			{f.x - s / 2, f.y + f.height, s, s}, {f.x + f.width - s / 2, f.y + f.height, s, s}};
		for (int k = 0; k < STAMPS_PER_FACE; k++)
			slots[2 + i * STAMPS_PER_FACE + k] = clampRect(around[k], w, h);
	}

	std::string out;
	for (int n = 0; n < RECT_SLOTS; n++) {
		const cv::Rect &r = slots[n].area() > 0 ? slots[n] : cv::Rect();
		if (n) out += ",";
		out += std::to_string(r.x) + "," + std::to_string(r.y) + "," + std::to_string(r.width) + "," + std::to_string(r.height);
	}
	return env->NewStringUTF(out.c_str());
}

extern "C" JNIEXPORT jboolean JNICALL
Java_jp_co_bradalix_whatifcamera_NKFilterEngine_Exec(JNIEnv *env, jobject, jintArray pixels, jint w, jint h, jint filter) {
	jint *data = env->GetIntArrayElements(pixels, nullptr);
	cv::Mat bgra(h, w, CV_8UC4, data);
	std::vector<cv::Mat> ch;
	cv::split(bgra, ch);
	cv::Mat alpha = ch[3];
	cv::Mat bgr;
	cv::cvtColor(bgra, bgr, cv::COLOR_BGRA2BGR);
	bool done = true;
	switch (filter) {
	case FILTER_MONO: {
		cv::Mat gray;
		cv::cvtColor(bgr, gray, cv::COLOR_BGR2GRAY);
		cv::cvtColor(gray, bgr, cv::COLOR_GRAY2BGR);
		break;
	}
	case FILTER_SEPIA: {
		cv::Matx33f sepia(0.131f, 0.534f, 0.272f,   // B
		                  0.168f, 0.686f, 0.349f,   // G
		                  0.189f, 0.769f, 0.393f);  // R
		cv::transform(bgr, bgr, sepia);
		break;
	}
	case FILTER_NEGA:
		cv::bitwise_not(bgr, bgr);
		break;
	case FILTER_BLUR:
		cv::GaussianBlur(bgr, bgr, cv::Size(9, 9), 0);
		break;
	default:
		done = false;
	}
	if (done) {
		cv::split(bgr, ch);
		ch.push_back(alpha);
		cv::merge(ch, bgra);
	}
	env->ReleaseIntArrayElements(pixels, data, done ? 0 : JNI_ABORT);
	return done;
}
