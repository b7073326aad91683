// Visual model version 3: placeholders are references; the rules of this model format are already so, only the version moves on
(function (json) {
  var model = JSON.parse(json);
  if ((model.version || 0) >= 3) return json;
  model.version = 3;
  return JSON.stringify(model);
})
