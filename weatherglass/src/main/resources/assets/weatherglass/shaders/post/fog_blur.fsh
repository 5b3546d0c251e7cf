#version 330

uniform sampler2D InSampler;
uniform sampler2D MaskSampler;

in vec2 texCoord;
in vec2 sampleStep;

layout(std140) uniform BlurConfig {
    vec2 BlurDir;
    float Radius;
};

out vec4 fragColor;

// A box blur along BlurDir, reaching as far as the fog mask's alpha lets it: none off the fogged glass.
void main() {
    float reach = Radius * texture(MaskSampler, texCoord).a;
    vec4 sum = texture(InSampler, texCoord);
    float count = 1.0;
    for (float a = 1.0; a <= reach; a += 1.0) {
        sum += texture(InSampler, texCoord + sampleStep * a) + texture(InSampler, texCoord - sampleStep * a);
        count += 2.0;
    }
    fragColor = vec4((sum / count).rgb, 1.0);
}
